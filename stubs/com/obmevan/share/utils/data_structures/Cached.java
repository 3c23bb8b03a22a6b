// Stand-in for the maker's shared utility library, written from this project's calls.
package com.obmevan.share.utils.data_structures;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * A value computed once, on first use.
 * @param <T> Type of the value.
 */
public interface Cached<T> {
	/**
	 * @return the value, computed on the first call and the same one after.
	 */
	T get();

	/**
	 * Keeps the first value its supplier gives.
	 * @param <T> Type of the value.
	 */
	final class Default<T> implements Cached<T> {
		private final Supplier<T> _supplier;

		private Default(Supplier<T> a_supplier) {
			_supplier = Suppliers.memoize(a_supplier);
		}

		/**
		 * @param a_supplier Computes the value.
		 * @param <T> Type of the value.
		 * @return a cached value that calls the supplier on the first get.
		 */
		public static <T> Cached<T> make(Supplier<T> a_supplier) {
			return new Default<T>(a_supplier);
		}

		/** {@inheritDoc} */
		@Override
		public T get() {
			return _supplier.get();
		}
	}
}
