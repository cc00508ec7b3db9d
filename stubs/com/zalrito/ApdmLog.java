// Stand-in for the device SDK's own logging: a plain text file the SDK appends its lines to, with a
// level below which lines are dropped.
package com.zalrito;

import com.zalrito.swig.apdm_logging_level_t;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ApdmLog {

	private static Writer writer;
	private static apdm_logging_level_t level = apdm_logging_level_t.APDM_LL_INFO;

	private ApdmLog() {
	}

	/**
	 * Closes any open log and appends from now on to the given file, creating it.
	 */
	public static synchronized void setLogFile(String path) throws APDMException {
		closeLogFile();
		try {
			writer = new FileWriter(path, StandardCharsets.UTF_8, true);
		} catch (IOException e) {
			throw new APDMException("Cannot open log file " + path + ": " + e.getMessage(), e);
		}
		log(apdm_logging_level_t.APDM_LL_INFO, "Log file opened");
	}

	public static synchronized void closeLogFile() {
		if (writer == null) {
			return;
		}
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		writer = null;
	}

	public static synchronized void setLevel(apdm_logging_level_t newLevel) {
		level = newLevel;
	}

	/**
	 * Appends one line when a log file is open and the line's level is at least the set level.
	 */
	public static synchronized void log(apdm_logging_level_t lineLevel, String message) {
		if (writer == null || lineLevel.ordinal() < level.ordinal()) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		try {
			writer.write(time + " " + lineLevel.name().replace("APDM_LL_", "") + " " + message + System.lineSeparator());
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
