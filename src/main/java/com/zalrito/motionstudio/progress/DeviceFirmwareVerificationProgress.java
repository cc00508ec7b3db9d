/*
 * Verifies a sensor's firmware against a firmware file inside a progress dialog and maps the
 * result onto the shared ReturnStatus. run begins the task and calls device.verifyFirmware with
 * this object as the listener, so firmwareUpdateProgress feeds the monitor while verification
 * runs. A true result becomes success and false becomes a warning. Exceptions become a warning or
 * a failure depending on their kind.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.APDMException;
import com.zalrito.Device;
import com.zalrito.FirmwareUpdateEvent;
import com.zalrito.FirmwareUpdateListener;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.swig.APDM_Status;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class DeviceFirmwareVerificationProgress implements FirmwareUpdateListener, IRunnableWithProgress {

	// The device
	private Device device;

	// Number of steps in the progress bar
	private int totalSteps = 1000;	

	// Tracks the progress
	private int currentProgress = 0;

	// Progress bar
	private IProgressMonitor monitor = null;

	// Options for firmware verification
	File firmwareFile;
	/**
	 * Passed unchanged to verifyFirmware alongside the firmware file.
	 */
	File diffFile;

	// Operation return status
	ReturnStatus returnStatus;

	// Used when there are multiple progress monitors
	int iMonitor = 0, nMonitors = 1;

	/**
	 * Constructor for a single progress monitor
	 * @param device
	 * @param firmwareFile
	 */
	public DeviceFirmwareVerificationProgress(ReturnStatus returnStatus, Device device, String deviceID, File firmwareFile, File diffFile) {
		this.device = device;
		this.firmwareFile = firmwareFile;
		this.diffFile = diffFile;
		this.returnStatus = returnStatus;
	}

	/**
	 * Constructor for multiple progress monitors
	 * @param device
	 * @param firmwareFile
	 * @param iMonitor
	 * @param nMonitors
	 */
	public DeviceFirmwareVerificationProgress(ReturnStatus returnStatus, Device device, File firmwareFile, File diffFile, int iMonitor, int nMonitors) {
		this.device = device;
		this.firmwareFile = firmwareFile;
		this.diffFile = diffFile;
		this.returnStatus = returnStatus;
		this.iMonitor = iMonitor;
		this.nMonitors = nMonitors;
	}

	@Override
	public void firmwareUpdateProgress(FirmwareUpdateEvent event) {
		// Uses the event's sub-progress rather than overall progress, and forwards the increment
		// even when it is zero or negative: sub-progress falling from 0.8 to 0.1 gives
		// 100-800=-700.
		int increment = (int)(totalSteps*event.getSubProgress()) - currentProgress;
		currentProgress+=increment;
		monitor.worked(increment);
		monitor.subTask(event.getMessage());
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		this.monitor = monitor;
		
		try {
			if(nMonitors > 1)
				monitor.beginTask("Verifying sensor firmware (" + (iMonitor+1) + " of " + nMonitors + "). Do not interrupt until complete." , totalSteps);
			else
				monitor.beginTask("Verifying sensor firmware. Do not interrupt until complete." , totalSteps);

			boolean verified = device.verifyFirmware(firmwareFile, diffFile, this);
			// A mismatch is recorded as a warning, not a failure.
			if (verified) 
				returnStatus.setSuccess("Sensor finished firmware verification successfully");
			else
				returnStatus.setWarning("Sensor failed firmware verification");
			monitor.done();
		} catch(APDMException e) {			
			// A device response error is reported as a warning with an empty message. Any other
			// APDM code becomes a failure carrying the exception's own message, and neither case
			// is logged.
			if (e.getCode() == APDM_Status.APDM_DEVICE_RESPONSE_ERROR.swigValue() ) {
				returnStatus.setWarning("");
			} else {
				returnStatus.setFailure(e.getMessage());
			}
		}
		catch(Exception e) {
			// Other exceptions are logged and reported with the same wording the update progress
			// class uses.
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			returnStatus.setFailure("Error encountered while updating the sensor firmware");
		}
	}

}
