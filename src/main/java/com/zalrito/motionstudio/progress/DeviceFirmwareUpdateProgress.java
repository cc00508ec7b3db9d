/*
 * Runs a sensor firmware update inside an Eclipse progress dialog and reports the outcome through
 * the shared ReturnStatus. run stores the monitor and saves the device's user configuration,
 * unless the sensor is flagged bricked. It then picks an update routine by bootloader version,
 * waits for the reboot, and writes back the saved configuration, or a fresh one if the saved one
 * fails validation. While the update routine runs, the device calls firmwareUpdateProgress on this
 * object, which turns overall progress into monitor steps, so that callback relies on run having
 * set the monitor first.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.Device;
import com.zalrito.DeviceConfiguration;
import com.zalrito.FirmwareUpdateEvent;
import com.zalrito.FirmwareUpdateListener;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DeviceConfiguration_;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class DeviceFirmwareUpdateProgress implements FirmwareUpdateListener, IRunnableWithProgress {

	// The device
	private Device device;

	// Number of steps in the progress bar
	private int totalSteps = 1000;	

	// Tracks the progress
	private int currentProgress = 0;

	// Progress bar
	private IProgressMonitor monitor = null;

	// Detected bootloader version
	private long bootloaderVersion = 0;

	// Options for firmware update
	File firmwareFile;

	// Operation return status
	ReturnStatus returnStatus;

	// Used when there are multiple progress monitors
	int iMonitor = 0, nMonitors = 1;

	/**
	 * When true, run skips reading the user configuration and later writes a newly created
	 * configuration back, if that one validates.
	 */
	boolean monitorBricked = false;

	/**
	 * Constructor for a single progress monitor
	 * @param device
	 * @param firmwareFile
	 */
	public DeviceFirmwareUpdateProgress(ReturnStatus returnStatus, Device device, File firmwareFile, Long bootloaderVersion, boolean monitorBricked) {
		this.device = device;
		this.firmwareFile = firmwareFile;
		this.returnStatus = returnStatus;
		// bootloaderVersion is a boxed Long unboxed here, so passing null throws a
		// NullPointerException at construction.
		this.bootloaderVersion = bootloaderVersion;
		this.monitorBricked = monitorBricked;
	}

	/**
	 * Constructor for multiple progress monitors
	 * @param device
	 * @param firmwareFile
	 * @param iMonitor
	 * @param nMonitors
	 */
	public DeviceFirmwareUpdateProgress(ReturnStatus returnStatus, Device device, File firmwareFile, Long bootloaderVersion, boolean monitorBricked, int iMonitor, int nMonitors) {
		this.device = device;
		this.firmwareFile = firmwareFile;
		this.returnStatus = returnStatus;
		this.bootloaderVersion = bootloaderVersion;
		this.iMonitor = iMonitor;
		this.nMonitors = nMonitors;
		this.monitorBricked = monitorBricked;
	}

	@Override
	public void firmwareUpdateProgress(FirmwareUpdateEvent event) {
		// worked() takes increments, so the cumulative fraction is turned into an absolute step
		// and the steps already reported are subtracted: with currentProgress 250 and overall
		// progress 0.4 the increment is 400-250=150. Zero or negative increments are skipped, so
		// the bar never moves back, but the message is still shown.
		int increment = (int)(totalSteps*event.getOverallProgress()) - currentProgress;
		if(increment > 0) {
			currentProgress += increment;
			monitor.worked(increment);
		}		
		monitor.subTask(event.getMessage());
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		
		this.monitor = monitor;
		try {
			// Default configuration, kept when the sensor is bricked or the read fails.
			DeviceConfiguration config = DeviceConfiguration_.__newInstance();
			if(! monitorBricked) {
				try {
					monitor.subTask("Reading user configuration");
					config = device.readUserConfiguration();
				} catch (Exception e) {
					LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
					config = DeviceConfiguration_.__newInstance();
				}
			}

			if(nMonitors > 1)
				monitor.beginTask("Updating sensor firmware (on dock " + (iMonitor+1) + " of " + nMonitors + "). Do not interrupt until complete." , totalSteps);
			else
				monitor.beginTask("Updating sensor firmware. Do not interrupt until complete." , totalSteps);

			// Only bootloader versions 1 and 2 are handled; any other value sets a failure and
			// returns after beginTask, without starting the update.
			if(bootloaderVersion == 1) {
				device.updateFirmwareV1(firmwareFile, this);
			} else if(bootloaderVersion == 2) {
				device.updateFirmwareV1_2(firmwareFile, this);
			} else {
				returnStatus.setFailure("Firmware bootloader version " + bootloaderVersion + " on one or more devices unsupported.");
				return;
			}

			monitor.subTask("Rebooting sensor");
			// Fixed 13-second wait for the sensor to reboot before its configuration is written;
			// an interruption lands in the outer catch as a failure.
			Thread.sleep(13000);
			
			monitor.subTask("Re-applying user configuration");
			// The configuration is checked against the hardware state, with true passed when that
			// state is "V1"; if it fails, a new configuration replaces it.
			if (! config.validate(false, Activator.getHardwareState().equals("V1"))) {
				config = DeviceConfiguration_.__newInstance();
			}
			boolean isV2 = false;
			device.writeUserConfiguration(config, isV2);
			monitor.done();
		} catch(Exception e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			returnStatus.setFailure("Error encountered while updating the sensor firmware");
		}
	}

}
