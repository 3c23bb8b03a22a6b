// Stand-in for the maker's shared utility library, written from this project's calls.
package com.obmevan.share.utils.validate;

/**
 * Checks on values.
 */
public final class Validate {
	private Validate() {
	}

	/**
	 * @param a_value The value to check.
	 * @return false for null or empty, true otherwise.
	 */
	public static boolean isValid(String a_value) {
		return a_value != null && !a_value.isEmpty();
	}
}
