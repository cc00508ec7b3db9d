/*
 * Configures the attached sensors and access points for a chosen recording mode as a JFace
 * runnable, reporting through a shared ReturnStatus that the ConfigurationUtil helpers also
 * update. The constructor presets a success message and loads the "lastConfig" configuration for
 * comparison. run recreates the device context and branches on the mode. The two streaming modes
 * configure devices, read the streaming config back from the status, fill in device info and set
 * wireless settings. The logging modes write logging configurations, and mesh sync also
 * auto-configures the radio first. The context is then persisted to disk, and only a
 * still-successful run marks the configuration active and saves its properties.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.APDMAPOpenException;
import com.zalrito.APDMException;
import com.zalrito.Context;
import com.zalrito.common.device.RecordMode;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.Context_;
import com.zalrito.motionstudio.models.SystemConfig;
import com.zalrito.motionstudio.properties.PropertyManager;
import com.zalrito.motionstudio.util.ConfigurationUtil;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.swig.apdm_streaming_config_t;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class AutoConfigProgress implements IRunnableWithProgress {

	ReturnStatus returnStatus;
	RecordMode recordMode;
	SystemConfig systemConfig;
	SystemConfig originalConfig;
	int outputRate;
	int wirelessChannel;
	int loggedDataMultiplier;
	IProgressMonitor progressMonitor;

	public AutoConfigProgress(ReturnStatus returnStatus, RecordMode recordMode, SystemConfig systemConfig,
			int wirelessChannel, int outputRate, int loggedDataMultiplier) {
		super();
		this.returnStatus = returnStatus;
		this.recordMode = recordMode;
		this.systemConfig = systemConfig;
		this.outputRate = outputRate;
		this.wirelessChannel = wirelessChannel;
		this.loggedDataMultiplier = loggedDataMultiplier;
		// The previous configuration is captured when the runnable is built, before run changes
		// anything.
		originalConfig = SystemConfig.getByName("lastConfig");

		// Success is preset, so this message survives only if no later step sets a failure.
		returnStatus.setSuccess("Configuration was successful. Disconnect all sensors before recording.");

	}

	@Override
	public void run(IProgressMonitor progressMonitor) throws InvocationTargetException, InterruptedException {
		final long startTime = System.currentTimeMillis();

		this.progressMonitor = progressMonitor;
		Context context = Context_.getInstance();
		// Make sure that the context is clean before we start configuring
		try {
			// A failed destroy is only logged, and configuration continues with a fresh instance.
			context.destroy();
		} catch (APDMException e1) {
			e1.printStackTrace();
			LoggingUtil.logError("Error destroying context", e1);
		}
		// The destroyed instance is not reused, so the context is fetched again.
		context = Context_.getInstance();
		try {

			progressMonitor.beginTask("", IProgressMonitor.UNKNOWN);

			long time = System.currentTimeMillis();
			// Stops early if the status was marked failed after construction, which skips all
			// device work.
			if (returnStatus.failure()) {
				return;
			}
			if (recordMode.equals(RecordMode.RAPID_STREAMING) || recordMode.equals(RecordMode.WIRELESS_SYNC)) {
				apdm_streaming_config_t streamingConfig;
				boolean deviceInfoCached = false;
				if (recordMode.equals(RecordMode.RAPID_STREAMING)) {
					progressMonitor.setTaskName(
							"Configuring for rapid synchronized streaming on wireless channel " + wirelessChannel);
					PropertyManager.getInstance().setPropertyValue("recording_mode", "Rapid Synchronized Streaming");
				} else {
					progressMonitor
							.setTaskName("Configuring for robust synchronized streaming on wireless channel "
									+ wirelessChannel);
					PropertyManager.getInstance().setPropertyValue("recording_mode", "Synchronized Streaming");
				}
				
				// Besides the cached flag, this call leaves the streaming config as the status's
				// return object, which the cast below depends on.
				deviceInfoCached = ConfigurationUtil.configDeviceForWirelessStreaming(systemConfig, recordMode, wirelessChannel,
						outputRate, loggedDataMultiplier, returnStatus);
				
				progressMonitor.subTask("Reading current configuration from devices");
				streamingConfig = (apdm_streaming_config_t) returnStatus.getReturnObject();

				ConfigurationUtil.populateDeviceInfoStructures(systemConfig, streamingConfig, deviceInfoCached, recordMode,
						returnStatus);
				
				// Failure is checked only after populating device info, so a failure from the
				// earlier call still reaches populateDeviceInfoStructures.
				if (returnStatus.failure()) {
					return;
				}

				progressMonitor.subTask("Configuring wireless settings");
				ConfigurationUtil.configureWirelessSettings(context, systemConfig, originalConfig, streamingConfig,
						returnStatus);
			} else {
				if (recordMode.equals(RecordMode.MESH_SYNC)) {
					progressMonitor.setTaskName(
							"Configuring for synchronized logging on wireless channel " + wirelessChannel);
					progressMonitor.subTask("Configuring wireless settings");
					// The channel is narrowed to a short for the context call.
					context.autoConfigureMeshSync2((short) wirelessChannel);
					progressMonitor.subTask("Writing user configuration to sensors");
					ConfigurationUtil.writeLoggingConfigurationsToDevices(systemConfig, originalConfig, recordMode,
							returnStatus);
					PropertyManager.getInstance().setPropertyValue("recording_mode", "Synchronized Logging");

				} else if (recordMode.equals(RecordMode.LOGGING)) {
					progressMonitor.setTaskName("Configuring system for low power logging");

					// Elapsed seconds use integer division, so 2500 ms prints as 2.
					Console.writeToDebugConsole(
							"validateMonitorAssignments() took " + (System.currentTimeMillis() - time) / 1000 + " seconds");
					if (returnStatus.failure()) {
						return;
					}
					progressMonitor.subTask("Writing user configuration to sensors");
					ConfigurationUtil.writeLoggingConfigurationsToDevices(systemConfig, originalConfig, recordMode,
							returnStatus);
					PropertyManager.getInstance().setPropertyValue("recording_mode", "Low Power Logging");

				} else if (recordMode.equals(RecordMode.PASSIVE)) {
					progressMonitor.setTaskName("Configuring sensor(s) in passive mode");

					Console.writeToDebugConsole(
							"validateMonitorAssignments() took " + (System.currentTimeMillis() - time) / 1000 + " seconds");
					if (returnStatus.failure()) {
						return;
					}
					progressMonitor.subTask("Writing user configuration to sensors");
					ConfigurationUtil.writeLoggingConfigurationsToDevices(systemConfig, originalConfig, recordMode,
							returnStatus);
					PropertyManager.getInstance().setPropertyValue("recording_mode", "Passive");

				} else {
					// This only stops when assertions are enabled; otherwise an unhandled mode
					// goes on to persisting.
					assert (false);
				}
			}
			progressMonitor.subTask("Persisting configuration to disk");
			// Persist the configuration to disk
			File dumpFile = new File(PropertyManager.getInstance().getPropertyValue("context_dump_file"));
			try {
				context.persistContextToDisk(dumpFile);
				Console.writeToDebugConsole("Successfully wrote configuration to disk");
			} catch (Exception e) {
				LoggingUtil.logError("Error encountered persisting configuration to disk", e);
			}
			if (returnStatus.success()) {
				progressMonitor.subTask("Configuration Successful");
				// The pause keeps "Configuration Successful" on screen for two seconds.
				Thread.sleep(2000);

			}
			// A failed configuration is neither marked active nor saved as configured.
			if (returnStatus.failure()) {
				return;
			}

			// Mark this configuration as currently active
			SystemConfig.setActiveConfig(systemConfig.getName());
			PropertyManager.getInstance().setPropertyValue("configuration_active", "true");

			// Save the configuration properties
			systemConfig.saveConfiguredMonitorCaseIds();
			systemConfig.saveConfiguredMonitorLabels();
			systemConfig.saveConfiguredMonitorLabelIds();
			systemConfig.saveConfiguredAPCaseIds();
			PropertyManager.getInstance().saveProperties();
			// done() is reached only when every step succeeded; early returns and exceptions skip
			// it.
			progressMonitor.done();

		} catch (APDMAPOpenException e) {
			// Each exception type maps to its own user-facing message: no access point, an APDM
			// error with its text, or a general hardware hint.
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			returnStatus.setFailure(
					"No access point detected\n\nMake sure that:\n * At least one access point is attached to your computer");
		} catch (APDMException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			returnStatus.setFailure("There was an error while trying to configure your system\n\nError message: "
					+ e.getMessage());
		} catch (Exception e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			returnStatus.setFailure(
					"There was an error while trying to configure your system\n\nMake sure that all hardware to be configured is plugged in or docked.");
		} finally {
			try {
				// The finally block also runs on the early returns, so the context is closed on
				// every path.
				if (context != null) {
					context.close();
				}
			} catch (APDMException e) {
				LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
				System.err.println("Could not close access point");
			}
		}

		// Printed only when the try block completes or an exception is caught, because the early
		// returns leave the method first.
		Console.writeToDebugConsole("Total time took " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");

	}
}
