// Stand-in for the maker's shared utility library, written from this project's calls.
package com.obmevan.cattura_commons.interfaces;

/**
 * Something that can be cleared of its state and closed.
 */
public interface IClearClosable {
	/**
	 * Drops the state held.
	 */
	void clear();

	/**
	 * Releases what is held open.
	 */
	void close();
}
