/*
 * Writes or clears calibration on one docked sensor while showing progress. run opens the docking
 * station holding the given module ID. On V1 hardware it chooses between factory and user
 * calibration and between two bootloader protocols, passing itself as the listener so
 * firmwareUpdateProgress can advance the monitor. On other hardware it clears the user
 * calibration. Failures are logged and written into returnStatus, and once opened the station is
 * closed in every outcome.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.APDMException;
import com.zalrito.Device;
import com.zalrito.DockingStation;
import com.zalrito.FirmwareUpdateEvent;
import com.zalrito.FirmwareUpdateListener;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class DeviceCalibrationUpdateProgress implements FirmwareUpdateListener, IRunnableWithProgress
{

	private ReturnStatus	returnStatus;

	private long			moduleId;

	private String			caseId;

	/**
	 * Total monitor units; firmwareUpdateProgress scales the event's overall progress to this.
	 */
	private int				totalSteps		= 1000;

	/**
	 * Units already reported, kept so only the growth is passed to worked.
	 */
	private int				currentProgress	= 0;

	private IProgressMonitor monitor		= null;
	
	File calibrationFile = null;
	
	byte[] calData = null;
	
	boolean factoryCalibration = false;

	public DeviceCalibrationUpdateProgress(ReturnStatus returnStatus, long moduleId, String caseId)
	{
		this.returnStatus = returnStatus;
		this.moduleId = moduleId;
		this.caseId = caseId;
		calData = null;
	}

	/**
	 * Raw calibration bytes; used on V1 only when calibrationFile is null, and always written as
	 * user calibration.
	 */
	public DeviceCalibrationUpdateProgress(ReturnStatus returnStatus, long moduleId, String caseId, byte[] calData)
	{
		this.returnStatus = returnStatus;
		this.moduleId = moduleId;
		this.caseId = caseId;
		this.calData = calData;
	}

	/**
	 * factoryCalibration matters only when a file is given, choosing the factory write over the
	 * user write.
	 */
	public DeviceCalibrationUpdateProgress(ReturnStatus returnStatus, long moduleId, String caseId,
	        File calibrationFile, boolean factoryCalibration)
	{
		this.returnStatus = returnStatus;
		this.moduleId = moduleId;
		this.caseId = caseId;
		this.calibrationFile = calibrationFile;
		this.factoryCalibration = factoryCalibration;
	}

	@Override
	public void firmwareUpdateProgress(FirmwareUpdateEvent event)
	{
		// E.g. an overall progress of 0.25 targets 250 of 1000 units; with 200 already reported,
		// worked(50) is called.
		int increment = (int)(totalSteps*(event.getOverallProgress())) - currentProgress;
		if (increment > 0)
		{
			currentProgress += increment;
			monitor.worked(increment);
		}
		monitor.subTask(event.getMessage());
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		this.monitor = monitor;
		DockingStation ds = null;
		try
		{
			monitor.beginTask("Updating calibration for sensor " + caseId, totalSteps);
			ds = DockingStation_.openByDeviceId(moduleId);
			// A missing sensor ends the task with a failure before any device call, and the
			// finally block still closes the station.
			if (!ds.isMonitorPresent()) {
				returnStatus.setFailure("Sensor with module ID " + moduleId + "not found.");
				return;
			}
			Device d = ds.getAttachedDevice();

			if (Activator.getHardwareState().equals("V1")) {
				// The bootloader version picks the protocol: 1 uses the V1 methods, 2 the V1_2
				// methods, and any other value fails.
				long version = d.cmd_bootloader_version();
				if (version == 1) {
					if (calibrationFile != null) {
						if (factoryCalibration) {
							d.updateCalibrationV1(calibrationFile, this);
						} else {
							d.updateUserCalibrationV1(calibrationFile, this);
						}
					} else {
						d.updateUserCalibrationV1(calData, this);
					}
				} else if (version == 2) {
					if (calibrationFile != null) {
						if (factoryCalibration) {
							d.updateCalibrationV1_2(calibrationFile, this);
						} else {
							d.updateUserCalibrationV1_2(calibrationFile, this);
						}
					} else {
						d.updateUserCalibrationV1_2(calData, this);
					}
				} else {
					returnStatus.setFailure("Firmware bootloader version " + version + " on one or more devices unsupported.");
					return;
				}
			} else { // V2 Deal with the clear calibration.
				d.clearUserCalibration_V2();
			}
			monitor.subTask("Rebooting sensor " + caseId);
			// Waits 12 seconds so the task does not report done while the sensor is rebooting.
			Thread.sleep(12000);
			monitor.done();
		}
		catch (APDMException e)
		{
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			returnStatus.setFailure(e.getMessage());
		}
		catch (Exception e)
		{
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			returnStatus.setFailure(e.getMessage());
		} finally {
			if (ds != null) {
				try {
					ds.close();
				} catch (Exception e) {
					// Sets a failure even when the calibration update itself succeeded.
					returnStatus.setFailure("Failed to close docking station after updating sensor calibration.");
				}
			}
		}

	}

}
