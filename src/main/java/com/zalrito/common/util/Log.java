package com.zalrito.common.util;

/**
 * Process-wide log writing to standard out (info) and standard error (warnings and errors), each
 * line prefixed with its level.
 */
public class Log {

	private static final Log instance = new Log();

	private Log() {
	}

	public static Log getInstance() {
		return instance;
	}

	public void logInfo(String message) {
		System.out.println("INFO: " + message);
	}

	public void logWarning(String message) {
		System.err.println("WARNING: " + message);
	}

	public void logError(String message) {
		System.err.println("ERROR: " + message);
	}

	public void logError(String message, Throwable throwable) {
		logError(message);
		throwable.printStackTrace();
	}
}
