// Stand-in for the maker's shared utility library, written from this project's calls.
package com.obmevan.share.utils.interfaces;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Called back with a value.
 * @param <T> Type of the value.
 */
public interface Callback<T> {
	/**
	 * @param a_value The value.
	 * @param a_options Further values, if any.
	 */
	void on(T a_value, Object... a_options);

	/**
	 * A callback that calls every callback added to it. Callbacks may be added while it is called.
	 * @param <T> Type of the value.
	 */
	class Set<T> implements Callback<T> {
		private final List<Callback<T>> _callbacks = new CopyOnWriteArrayList<Callback<T>>();

		/**
		 * @param a_callback Callback to call from now on.
		 */
		public void add(Callback<T> a_callback) {
			_callbacks.add(a_callback);
		}

		/** {@inheritDoc} */
		@Override
		public void on(T a_value, Object... a_options) {
			for (Callback<T> callback : _callbacks) {
				callback.on(a_value, a_options);
			}
		}
	}
}
