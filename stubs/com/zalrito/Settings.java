// Stand-in for the device SDK's view of the attached hardware: the state of the simulated docks,
// sensors and access points lives in the properties file named by the system property
// com.zalrito.sdk.settings (keys in README.md).
package com.zalrito;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

final class Settings {

	static final String SETTINGS_PROPERTY = "com.zalrito.sdk.settings";

	private static final Object lock = new Object();

	private Settings() {
	}

	/**
	 * The settings file, or null when the property is not set.
	 */
	private static File file() {
		String path = System.getProperty(SETTINGS_PROPERTY);
		return path == null || path.isEmpty() ? null : new File(path);
	}

	/**
	 * Reads the file afresh; no property or no file gives empty settings (no docks, no access points).
	 */
	static Properties load() throws APDMException {
		Properties settings = new Properties();
		File file = file();
		if (file == null || !file.isFile()) {
			return settings;
		}
		synchronized (lock) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			} catch (IOException e) {
				throw new APDMException("Cannot read device settings " + file + ": " + e.getMessage(), e);
			}
		}
		return settings;
	}

	/**
	 * Re-reads the file, sets the given keys and stores it again.
	 */
	static void update(Map<String, String> values) throws APDMException {
		File file = file();
		if (file == null) {
			throw new APDMException("No device settings file to write to");
		}
		synchronized (lock) {
			Properties settings = load();
			settings.putAll(values);
			try (OutputStream out = new FileOutputStream(file)) {
				settings.store(out, null);
			} catch (IOException e) {
				throw new APDMException("Cannot write device settings " + file + ": " + e.getMessage(), e);
			}
		}
	}

	static long getLong(Properties settings, String key, long defaultValue) throws APDMException {
		String value = settings.getProperty(key, "").trim();
		if (value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new APDMException("Bad device setting " + key + "=" + value, e);
		}
	}

	static int getInt(Properties settings, String key, int defaultValue) throws APDMException {
		return (int) getLong(settings, key, defaultValue);
	}

	static boolean getBoolean(Properties settings, String key, boolean defaultValue) {
		String value = settings.getProperty(key, "").trim();
		return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}
}
