/*
 * Runs an access point firmware update as a JFace runnable with progress and reports the outcome
 * through a shared ReturnStatus. run stores the monitor, starts a task of totalSteps units and
 * calls ap.updateFirmware with this object as the listener, so each progress callback turns the
 * update's overall fraction into monitor steps. run must set the monitor before any callback
 * arrives. Failures are logged and written to the status as messages.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.AP;
import com.zalrito.APDMIncompatibleFirmwareException;
import com.zalrito.FirmwareUpdateEvent;
import com.zalrito.FirmwareUpdateListener;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class APFirmwareUpdateProgress implements FirmwareUpdateListener, IRunnableWithProgress {

	private AP ap;
	/**
	 * Scale for the monitor: an overall progress of 1.0 maps to 1000 units.
	 */
	private int totalSteps = 1000;
	private int currentProgress = 0;
	private IProgressMonitor monitor = null;
	private File firmwareFile;
	ReturnStatus returnStatus;
	/**
	 * Zero-based index of this access point among nAPs; the "(i of n)" task name is used only when
	 * nAPs is above 1.
	 */
	int iAP = 0;
	int nAPs = 1;

	public APFirmwareUpdateProgress(ReturnStatus returnStatus, AP ap, File firmwareFile) {
		this.ap = ap;
		this.firmwareFile = firmwareFile;
		this.returnStatus = returnStatus;
	}
	
	public APFirmwareUpdateProgress(ReturnStatus returnStatus, AP ap, File firmwareFile, int iAP, int nAPs) {
		this.ap = ap;
		this.firmwareFile = firmwareFile;
		this.returnStatus = returnStatus;
		this.iAP = iAP;
		this.nAPs = nAPs;
	}

	@Override
	public void firmwareUpdateProgress(FirmwareUpdateEvent event) {
		// Reports only the delta since the last callback, because worked() adds to the total; e.g.
		// a fraction of 0.25 after 100 units gives 250 - 100 = 150.
		int increment = (int) ((totalSteps * event.getOverallProgress())) - currentProgress;
		currentProgress += increment;
		monitor.worked(increment);
		monitor.subTask(event.getMessage());
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		this.monitor = monitor;
		try {
			if (nAPs > 1) {
				monitor.beginTask("Updating access point firmware (" + (iAP + 1) + " of " + nAPs +"). Do not interrupt until complete.", totalSteps);				
			} else {
				monitor.beginTask("Updating access point firmware. Do not interrupt until complete.", totalSteps);
			}
			ap.updateFirmware(firmwareFile, null, this);
			monitor.done();
			// Cancellation is checked only after the update returns, and it is recorded as a false
			// return object.
			if (monitor.isCanceled()) {
				returnStatus.setReturnObject(new Boolean(false));
			}
		} catch (APDMIncompatibleFirmwareException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			returnStatus
					.setFailure("Error encountered while updating the access point firmware. The firmware being applied is incompatible with the access point.");
		} catch (Exception e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			returnStatus.setFailure("Error encountered while updating the access point firmware");
		}
	}

}
