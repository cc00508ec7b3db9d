/*
 * Updates one docking station's firmware inside a progress dialog. run begins the task and calls
 * ds.updateFirmware with this object as the listener, so firmwareUpdateProgress converts overall
 * progress into monitor steps during the update. Afterwards the task is marked done and a
 * cancellation is recorded as a Boolean false return object. Exceptions are logged and reported as
 * a failure.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.DockingStation;
import com.zalrito.FirmwareUpdateEvent;
import com.zalrito.FirmwareUpdateListener;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class DockingStationFirmwareUpdateProgress implements FirmwareUpdateListener, IRunnableWithProgress {

	// The docking station
	private DockingStation ds;

	// Number of steps in the progress bar
	private int totalSteps = 1000;	

	// Tracks the progress
	private int currentProgress = 0;

	// Progress bar
	private IProgressMonitor monitor = null;

	// Options for firmware update
	private File firmwareFile;

	// Operation return status
	ReturnStatus returnStatus;

	// Used when there are multiple progress monitors
	int iDockingStation = 0, nDockingStations = 1;

	/**
	 * Constructor for a single progress monitor
	 * @param ds
	 * @param firmwareFile
	 */
	public DockingStationFirmwareUpdateProgress(ReturnStatus returnStatus, DockingStation ds, File firmwareFile) {
		this.ds = ds;
		this.firmwareFile = firmwareFile;
		this.returnStatus = returnStatus;
	}

	/**
	 * Constructor for multiple progress monitors
	 * @param ds
	 * @param firmwareFile
	 * @param iDockingStation
	 * @param nDockingStations
	 */
	public DockingStationFirmwareUpdateProgress(ReturnStatus returnStatus, DockingStation ds, File firmwareFile, int iDockingStation, int nDockingStations) {
		this.ds = ds;
		this.firmwareFile = firmwareFile;
		this.returnStatus = returnStatus;
		this.iDockingStation = iDockingStation;
		this.nDockingStations = nDockingStations;
	}

	@Override
	public void firmwareUpdateProgress(FirmwareUpdateEvent event) {
		// Overall progress becomes an absolute step minus the steps already reported: 0.5 after
		// 300 steps gives 500-300=200. The increment is forwarded even when zero or negative.
		int increment = (int)(totalSteps*event.getOverallProgress()) - currentProgress;
		currentProgress+=increment;
		monitor.worked(increment);
		monitor.subTask(event.getMessage());
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		this.monitor = monitor;

		try {
			if(nDockingStations > 1)
				monitor.beginTask("Updating docking station firmware (" + (iDockingStation+1) + " of " + nDockingStations + ").\nDo not interrupt until complete.", totalSteps);
			else
				monitor.beginTask("Updating docking station firmware. Do not interrupt until complete.", totalSteps);
			ds.updateFirmware(firmwareFile, null, this);
			monitor.done();
			// Cancellation is checked only after the update returns. It sets a Boolean false
			// return object but leaves the status unchanged; with no cancellation no return object
			// is set.
			if(monitor.isCanceled()) {
				returnStatus.setReturnObject(new Boolean(false));
			}
			
		} catch(Exception e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			returnStatus.setFailure("Error encountered while updating the docking station firmware");
		}
	}

}
