// Stand-in for the maker's shared utility library, written from this project's calls.
package com.obmevan.cattura_commons.utilities;

import java.util.concurrent.ThreadLocalRandom;

/**
 * String helpers.
 */
public final class StringUtilities {
	private StringUtilities() {
	}

	/**
	 * @param a_length Length of the string.
	 * @param a_alphabet Characters to draw from.
	 * @return a string of that length, each character drawn at random from the alphabet.
	 */
	public static String createRandomString(int a_length, String a_alphabet) {
		StringBuilder builder = new StringBuilder(a_length);
		ThreadLocalRandom random = ThreadLocalRandom.current();

		for (int i = 0; i < a_length; i++) {
			builder.append(a_alphabet.charAt(random.nextInt(a_alphabet.length())));
		}

		return builder.toString();
	}
}
