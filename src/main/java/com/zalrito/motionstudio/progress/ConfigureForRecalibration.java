/*
 * Writes the same seven configuration values, plus the use-calibration flag, to the sensor in each
 * docking station that has one. Each station is opened by index, and each setting in SETTINGS
 * order is read and then set. The device is committed and the station is closed, even on error.
 * The outcome goes through the shared ReturnStatus: either a failure text, or the values the first
 * configured sensor held before.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.APDMException;
import com.zalrito.Device;
import com.zalrito.DockingStation;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.swig.APDMDeviceConfig;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/* a task to apply the same seven settings, and whether to use the calibration, to every docked sensor */
public class ConfigureForRecalibration implements IRunnableWithProgress {

	/* the settings in constructor order */
	static final APDMDeviceConfig[] SETTINGS = { APDMDeviceConfig.CONFIG_ALWAYS_OFF,
			APDMDeviceConfig.CONFIG_ENABLE_WIRELESS, APDMDeviceConfig.CONFIG_ENABLE_GYRO,
			APDMDeviceConfig.CONFIG_ENABLE_MAG, APDMDeviceConfig.CONFIG_ENABLE_SD,
			APDMDeviceConfig.CONFIG_OUTPUT_SELECT, APDMDeviceConfig.CONFIG_DECIMATION_SELECT };

	/**
	 * Shared with the caller, who reads the outcome from it after run returns.
	 */
	ReturnStatus returnStatus;
	final boolean useCalibration;
	final long[] values;

	public ConfigureForRecalibration(ReturnStatus returnStatus, boolean useCalibration, long alwaysOff,
			long enableWireless, long enableGyro, long enableMagnetometer, long enableSD, long outputSelect,
			long decimationSelect) {
		this.returnStatus = returnStatus;
		this.useCalibration = useCalibration;
		// values[i] pairs with SETTINGS[i]; for example, decimationSelect lands at index 6,
		// matching CONFIG_DECIMATION_SELECT.
		values = new long[] { alwaysOff, enableWireless, enableGyro, enableMagnetometer, enableSD, outputSelect,
				decimationSelect };
	}

	/**
	 * On success the return object is a long[7] of the values the first docked sensor had before, in
	 * constructor order. Errors never propagate from here; callers read them from returnStatus.
	 */
	public void run(IProgressMonitor monitor) {
		monitor.beginTask("Configuring docked sensors", IProgressMonitor.UNKNOWN);
		long[] previousValues = null;
		try {
			int numDockingStations = DockingStation_.getNumAttached();
			for (int iDock = 0; iDock < numDockingStations; iDock++) {
				DockingStation ds = DockingStation_.openByIndex(iDock);
				try {
					if (ds.isMonitorPresent()) {
						Device device = ds.getAttachedDevice();
						monitor.subTask("Configuring sensor " + device.cmd_get_device_case_id());
						long[] sensorValues = new long[SETTINGS.length];
						for (int i = 0; i < SETTINGS.length; i++) {
							// Reads before writing, so sensorValues holds this sensor's prior
							// value for each setting.
							sensorValues[i] = device.cmd_config_get(SETTINGS[i]);
							device.cmd_config_set(SETTINGS[i], values[i]);
						}
						// Written but not read back, so the use-calibration flag is absent from
						// the returned previous values.
						device.cmd_config_set(APDMDeviceConfig.CONFIG_USE_CALIBRATION, useCalibration ? 1 : 0);
						device.cmd_config_commit();
						// Only the first configured sensor's old values are kept; later sensors
						// are still configured, but their prior values are discarded.
						if (previousValues == null) {
							previousValues = sensorValues;
						}
					}
				} finally {
					// Closes the station even when a device call throws, before the catch below
					// runs.
					ds.close();
				}
			}
		} catch (APDMException e) {
			// An exception partway through leaves earlier sensors already committed, yet only the
			// failure is reported, with no previous values.
			LoggingUtil.logError("Error encountered while configuring docked sensors", e);
			returnStatus.setFailure("Error encountered while configuring the docked sensors.\nTry resetting the docking stations.");
			return;
		} finally {
			monitor.done();
		}
		// Null here means no station had a monitor present, which includes the case of zero
		// attached stations.
		if (previousValues == null) {
			returnStatus.setFailure("No docked sensors were found to configure.");
			return;
		}
		returnStatus.setReturnObject(previousValues);
	}
}
