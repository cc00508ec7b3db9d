package com.zalrito.motionstudio.progress;

import com.zalrito.APDMException;
import com.zalrito.Device;
import com.zalrito.DockingStation;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;
import com.zalrito.motionstudio.models.ApdmFileUtil;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/* a task to read the module id and case id of every docked sensor */
public class GetMonitorInfoListProgress implements IRunnableWithProgress {

	ReturnStatus returnStatus;

	public GetMonitorInfoListProgress(ReturnStatus returnStatus) {
		this.returnStatus = returnStatus;
	}

	/**
	 * On success the return object becomes an Object[] of three lists in dock order: the module ids
	 * (Long), the case id numbers (Integer) and the case ids (String). Errors never propagate from
	 * here; callers read them from returnStatus.
	 */
	public void run(IProgressMonitor monitor) {
		monitor.beginTask("Querying docked sensors", IProgressMonitor.UNKNOWN);
		ArrayList<Long> moduleIds = new ArrayList<Long>();
		ArrayList<Integer> caseIdNumbers = new ArrayList<Integer>();
		ArrayList<String> caseIds = new ArrayList<String>();
		try {
			int numDockingStations = DockingStation_.getNumAttached();
			for (int iDock = 0; iDock < numDockingStations; iDock++) {
				DockingStation ds = DockingStation_.openByIndex(iDock);
				try {
					if (ds.isMonitorPresent()) {
						Device device = ds.getAttachedDevice();
						String caseId = device.cmd_get_device_case_id();
						moduleIds.add(device.cmd_device_id());
						caseIdNumbers.add(ApdmFileUtil.getCaseIdNumber(caseId));
						caseIds.add(caseId);
					}
				} finally {
					ds.close();
				}
			}
		} catch (APDMException e) {
			LoggingUtil.logError("Error encountered while querying docked sensors", e);
			returnStatus.setFailure("Error encountered while querying the docked sensors.\nTry resetting the docking stations.");
			return;
		} finally {
			monitor.done();
		}
		returnStatus.setReturnObject(new Object[] { moduleIds, caseIdNumbers, caseIds });
	}
}
