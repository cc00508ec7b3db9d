/*
 * Erases the flash memory of docked sensors, opening one docking station per module ID. IDs come
 * from the constructor or, when none were given, from the docking station proxy's list of docked
 * monitors. An empty list yields a warning, and an absent sensor yields a failure that stops the
 * loop. Each opened station is closed in a finally block.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.Device;
import com.zalrito.DockingStation;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class DeviceFormatFlashProgress implements IRunnableWithProgress {

	ReturnStatus returnStatus;
	/**
	 * Null means the IDs are looked up when run starts.
	 */
	List<Long> moduleIds = null;

	/**
	 * Constructor
	 * @param returnStatus
	 */
	public DeviceFormatFlashProgress(ReturnStatus returnStatus) {
		this.returnStatus = returnStatus;
	}

	/**
	 * Constructor
	 * @param returnStatus
	 * @param moduleIds
	 */
	public DeviceFormatFlashProgress(ReturnStatus returnStatus, ArrayList<Long> moduleIds) {
		this.moduleIds = moduleIds;
		this.returnStatus = returnStatus;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// Indeterminate progress, since no work steps are reported.
		monitor.beginTask("Erasing sensor flash" , IProgressMonitor.UNKNOWN);		
		String info = new String();
		DockingStation ds = null;		
		try {
			if(moduleIds == null) {				
				moduleIds = DockingStation_.getMonitorModuleIdList();
			}
			// An empty list returns with a warning before any return object is set.
			if(moduleIds.isEmpty() ) {
				returnStatus.setWarning("No docked sensors detected");
				return;
			} 

			for (long moduleId : moduleIds) {
				try {
					ds = DockingStation_.openByDeviceId(moduleId);
					// Processing stops at the first missing sensor; sensors earlier in the list
					// stay erased, and the finally block still closes this station.
					if(! ds.isMonitorPresent()) {
						returnStatus.setFailure("Sensor with module ID " + moduleId + " not found.");
						return;
					} else {
						Device device = ds.getAttachedDevice();
						device.cmd_flash_format();
					}
				} finally {
					if(ds != null) {
						try {										
							ds.close();
							// Resetting ds stops the next iteration's finally block from closing
							// the same station again. A failed close records a failure but the
							// loop keeps going.
							ds = null;
						} catch (final Exception e) {
							returnStatus.setFailure("Failed to close docking station after erasing sensor flash.");
						}
					}
				}			
			}
		} catch(Exception e) {				
			// Any exception from the lookup, open or format ends the loop for the remaining IDs.
			returnStatus.setFailure("Failed to erase the sensor's flash memory.");
		} 
		// The empty info string is stored on every path that reaches the end, including after the
		// catch.
		returnStatus.setReturnObject(info);
	}
}
