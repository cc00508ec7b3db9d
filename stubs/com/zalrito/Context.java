// Stand-in for the device SDK's com.zalrito.Context: the access-point context. Opening it takes the
// access points listed in the settings file; a context restored from disk opens only when every
// access point it names is attached.
package com.zalrito;

import com.zalrito.swig.apdm_logging_level_t;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Context {

	private static String fifoDirectory;

	private boolean open = false;
	private long[] apIds = new long[0];
	/* access point module ids of a context restored from disk, null when none was restored */
	private long[] restoredApIds;
	private int maxLatencySeconds;

	/**
	 * The folder for the SDK's named pipes; the stand-in has no pipes and only records it.
	 */
	public static synchronized void setFifoDirectory(String path) {
		fifoDirectory = path;
		ApdmLog.log(apdm_logging_level_t.APDM_LL_DEBUG, "FIFO directory set to " + fifoDirectory);
	}

	public static void setLoggingLevel(apdm_logging_level_t level) {
		ApdmLog.setLevel(level);
	}

	/**
	 * Reads the access points from the settings file; fails when none is attached or when a restored
	 * context names one that is not attached.
	 */
	public synchronized void open() throws APDMException {
		Properties settings = Settings.load();
		int nAPs = Settings.getInt(settings, "aps", 0);
		if (nAPs == 0) {
			throw new APDMException("No access points attached");
		}
		long[] ids = new long[nAPs];
		for (int i = 0; i < nAPs; i++) {
			ids[i] = Settings.getLong(settings, "ap." + i + ".moduleId", 0);
		}
		if (restoredApIds != null) {
			for (long restoredId : restoredApIds) {
				if (!contains(ids, restoredId)) {
					throw new APDMException("Access point " + restoredId + " of the restored context is not attached");
				}
			}
		}
		apIds = ids;
		open = true;
		ApdmLog.log(apdm_logging_level_t.APDM_LL_INFO, "Context opened with " + nAPs + " access point(s)");
	}

	/**
	 * Closing a context that is not open does nothing.
	 */
	public synchronized void close() throws APDMException {
		if (!open) {
			return;
		}
		open = false;
		ApdmLog.log(apdm_logging_level_t.APDM_LL_INFO, "Context closed");
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized long getAPIdByIndex(int index) throws APDMException {
		checkOpen();
		if (index < 0 || index >= apIds.length) {
			throw new APDMException("No access point at index " + index);
		}
		return apIds[index];
	}

	/**
	 * Reads a context dump: a properties file with aps=N and ap.i.moduleId for each access point.
	 */
	public synchronized void restoreContextFromDisk(File file) throws APDMException {
		Properties dump = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			dump.load(in);
		} catch (IOException e) {
			throw new APDMException("Cannot read context file " + file + ": " + e.getMessage(), e);
		}
		if (!dump.containsKey("aps")) {
			throw new APDMException("Not a context file: " + file);
		}
		int nAPs = Settings.getInt(dump, "aps", 0);
		long[] ids = new long[nAPs];
		for (int i = 0; i < nAPs; i++) {
			ids[i] = Settings.getLong(dump, "ap." + i + ".moduleId", 0);
		}
		restoredApIds = ids;
		ApdmLog.log(apdm_logging_level_t.APDM_LL_INFO, "Context restored from " + file);
	}

	public synchronized void setMaxLatency(int seconds) throws APDMException {
		checkOpen();
		maxLatencySeconds = seconds;
		ApdmLog.log(apdm_logging_level_t.APDM_LL_DEBUG, "Maximum latency set to " + maxLatencySeconds + " s");
	}

	private void checkOpen() throws APDMException {
		if (!open) {
			throw new APDMException("Context is not open");
		}
	}

	private static boolean contains(long[] ids, long id) {
		for (long each : ids) {
			if (each == id) {
				return true;
			}
		}
		return false;
	}
}
