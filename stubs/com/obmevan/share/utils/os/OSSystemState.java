// Stand-in for the maker's shared utility library, written from this project's calls.
package com.obmevan.share.utils.os;

/**
 * Facts about the running process.
 */
public final class OSSystemState {
	private OSSystemState() {
	}

	/**
	 * @return the current process's id.
	 */
	public static long getPID() {
		return ProcessHandle.current().pid();
	}
}
