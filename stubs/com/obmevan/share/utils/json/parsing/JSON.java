// Stand-in for the maker's shared utility library, written from this project's calls.
package com.obmevan.share.utils.json.parsing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * Turns JSON text into objects and back.
 */
public interface JSON {
	/**
	 * @param a_text JSON text.
	 * @param a_class Class of the value.
	 * @param <T> Type of the value.
	 * @return the value, or the failure.
	 */
	<T> Result<T> parse(String a_text, Class<?> a_class);

	/**
	 * @param a_value The value.
	 * @return its JSON text, or the failure.
	 */
	Result<String> stringify(Object a_value);

	/**
	 * A value, or the failure that took its place.
	 * @param <T> Type of the value.
	 */
	final class Result<T> {
		private final T _value;
		private final RuntimeException _failure;

		private Result(T a_value, RuntimeException a_failure) {
			_value = a_value;
			_failure = a_failure;
		}

		/**
		 * @return the value.
		 * @throws RuntimeException the failure, if there was one.
		 */
		public T getOrRethrow() {
			if (_failure != null) {
				throw _failure;
			}
			return _value;
		}
	}

	/**
	 * Hands the work to Jackson.
	 */
	class Default implements JSON {
		private final ObjectMapper _mapper = new ObjectMapper();

		/** {@inheritDoc} */
		@Override
		@SuppressWarnings("unchecked")
		public <T> Result<T> parse(String a_text, Class<?> a_class) {
			try {
				return new Result<T>((T) _mapper.readValue(a_text, a_class), null);
			} catch (JsonProcessingException exception) {
				return new Result<T>(null, new UncheckedIOException(exception));
			}
		}

		/** {@inheritDoc} */
		@Override
		public Result<String> stringify(Object a_value) {
			try {
				return new Result<String>(_mapper.writeValueAsString(a_value), null);
			} catch (JsonProcessingException exception) {
				return new Result<String>(null, new UncheckedIOException(exception));
			}
		}
	}
}
