package com.zalrito.common.jvm.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {

	/**
	 * Replaces the characters that are not allowed in file names on common file systems
	 * (\ / : * ? " < > | and control characters) with '_'.
	 */
	public static String makeStringFilenameSafe(String string) {
		return string.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	public static String getStackTraceAsString(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
