// Stand-in for the device SDK's com.zalrito.Device: the sensor slot of a docking station, described
// by the settings file (keys dock.<i>.sensor, moduleId, bootloader, responsive, config.*); settings
// and user calibration blocks are written back to that file.
package com.zalrito;

import com.zalrito.swig.APDMDeviceConfig;
import com.zalrito.swig.apdm_logging_level_t;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Device {

	/* ping answer of a booted sensor */
	private static final int MODE_RUNNING = 2;

	private final DockingStation dock;
	private final String prefix;
	private final String caseId;
	private final long moduleId;
	private final long bootloaderVersion;
	private final boolean responsive;
	private final Map<APDMDeviceConfig, Long> config = new EnumMap<APDMDeviceConfig, Long>(APDMDeviceConfig.class);
	private final Map<APDMDeviceConfig, Long> pendingConfig = new EnumMap<APDMDeviceConfig, Long>(APDMDeviceConfig.class);
	/* wall-clock time at which the sensor clock was last set, 0 when never */
	private long clockSetAt = 0;

	Device(DockingStation dock, int index, Properties settings) throws APDMException {
		this.dock = dock;
		prefix = "dock." + index + ".";
		caseId = settings.getProperty(prefix + "sensor", "").trim();
		moduleId = Settings.getLong(settings, prefix + "moduleId", 0);
		bootloaderVersion = Settings.getLong(settings, prefix + "bootloader", 2);
		responsive = Settings.getBoolean(settings, prefix + "responsive", true);
		for (APDMDeviceConfig setting : APDMDeviceConfig.values()) {
			String key = prefix + "config." + setting.name();
			if (settings.containsKey(key)) {
				config.put(setting, Settings.getLong(settings, key, 0));
			}
		}
	}

	boolean isPresent() {
		return !caseId.isEmpty();
	}

	/**
	 * Returns the sensor's mode, 2 once it has booted.
	 */
	public int cmd_ping() throws APDMException {
		checkAnswers();
		return MODE_RUNNING;
	}

	public String cmd_get_device_case_id() throws APDMException {
		checkAnswers();
		return caseId;
	}

	/**
	 * The sensor's module id.
	 */
	public long cmd_device_id() throws APDMException {
		checkAnswers();
		return moduleId;
	}

	public long cmd_bootloader_version() throws APDMException {
		checkAnswers();
		return bootloaderVersion;
	}

	/**
	 * The committed value of a setting; 0 when the sensor never had it set.
	 */
	public synchronized long cmd_config_get(APDMDeviceConfig setting) throws APDMException {
		checkAnswers();
		Long value = config.get(setting);
		return value == null ? 0 : value;
	}

	/**
	 * Stages a setting; cmd_config_commit stores it.
	 */
	public synchronized void cmd_config_set(APDMDeviceConfig setting, long value) throws APDMException {
		checkAnswers();
		pendingConfig.put(setting, value);
	}

	/**
	 * Stores the staged settings on the sensor, that is in the settings file.
	 */
	public synchronized void cmd_config_commit() throws APDMException {
		checkAnswers();
		Map<String, String> values = new HashMap<String, String>();
		for (Map.Entry<APDMDeviceConfig, Long> entry : pendingConfig.entrySet()) {
			values.put(prefix + "config." + entry.getKey().name(), String.valueOf(entry.getValue()));
		}
		if (!values.isEmpty()) {
			Settings.update(values);
		}
		config.putAll(pendingConfig);
		pendingConfig.clear();
		ApdmLog.log(apdm_logging_level_t.APDM_LL_INFO, "Sensor " + caseId + " configuration committed " + config);
	}

	public synchronized void cmd_standby() throws APDMException {
		checkAnswers();
		ApdmLog.log(apdm_logging_level_t.APDM_LL_INFO, "Sensor " + caseId + " in standby");
	}

	/**
	 * Sets the sensor clock to the host's time; v2 selects the V2 hardware time format.
	 */
	public synchronized void setTimeNow(boolean v2) throws APDMException {
		checkAnswers();
		clockSetAt = System.currentTimeMillis();
		ApdmLog.log(apdm_logging_level_t.APDM_LL_INFO, "Sensor " + caseId + " clock set to " + clockSetAt
				+ (v2 ? " (V2 format)" : " (V1 format)"));
	}

	/**
	 * Writes a user calibration block through bootloader 1, in 512-byte pages.
	 */
	public void updateUserCalibrationV1(byte[] block, FirmwareUpdateListener listener) throws APDMException {
		writeCalibrationInPages(block, listener, 1, 512);
	}

	/**
	 * Writes a user calibration block through bootloader 2, in 1024-byte pages.
	 */
	public void updateUserCalibrationV1_2(byte[] block, FirmwareUpdateListener listener) throws APDMException {
		writeCalibrationInPages(block, listener, 2, 1024);
	}

	public void updateUserCalibration_V2(byte[] block) throws APDMException {
		checkAnswers();
		storeCalibration(block);
	}

	private void writeCalibrationInPages(byte[] block, FirmwareUpdateListener listener, long bootloader,
			int pageSize) throws APDMException {
		checkAnswers();
		if (bootloaderVersion != bootloader) {
			throw new APDMException("Sensor " + caseId + " has bootloader version " + bootloaderVersion
					+ ", not " + bootloader);
		}
		int nPages = (block.length + pageSize - 1) / pageSize;
		listener.firmwareUpdateProgress(new FirmwareUpdateEvent(0, "Erasing user calibration"));
		for (int page = 0; page < nPages; page++) {
			listener.firmwareUpdateProgress(new FirmwareUpdateEvent((double) (page + 1) / (nPages + 1),
					"Writing user calibration page " + (page + 1) + " of " + nPages));
		}
		storeCalibration(block);
		listener.firmwareUpdateProgress(new FirmwareUpdateEvent(1, "User calibration updated"));
	}

	private synchronized void storeCalibration(byte[] block) throws APDMException {
		StringBuilder hex = new StringBuilder(block.length * 2);
		for (byte b : block) {
			hex.append(String.format("%02x", b & 0xff));
		}
		Map<String, String> values = new HashMap<String, String>();
		values.put(prefix + "calibration", hex.toString());
		Settings.update(values);
		ApdmLog.log(apdm_logging_level_t.APDM_LL_INFO, "Sensor " + caseId + " user calibration updated ("
				+ block.length + " bytes)");
	}

	/**
	 * Fails unless the dock is open and holds a sensor that answers.
	 */
	private void checkAnswers() throws APDMException {
		dock.checkOpen();
		if (!isPresent()) {
			throw new APDMException("No sensor in docking station " + dock.getIndex());
		}
		if (!responsive) {
			throw new APDMException("Sensor " + caseId + " not responding");
		}
	}
}
