// Stand-in for the maker's shared utility library, written from this project's calls.
package com.obmevan.share.utils.io;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging helpers.
 */
public final class LoggingUtils {
	private LoggingUtils() {
	}

	/**
	 * Logs the throwable with its stack trace at SEVERE.
	 * @param a_logger Logger to write to.
	 * @param a_throwable What was thrown.
	 */
	public static void printStackTrace(Logger a_logger, Throwable a_throwable) {
		a_logger.log(Level.SEVERE, String.valueOf(a_throwable.getMessage()), a_throwable);
	}
}
