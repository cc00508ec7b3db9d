/*
 * Erases the logged recordings on docked sensors. It works on the given module IDs or, when none
 * were given, on every ID the docking station layer lists. For each module it opens the station,
 * erases the data, commits the configuration and closes the station. A missing sensor or any
 * exception ends the loop early, and the result is recorded in returnStatus.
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

public class DeviceEraseLoggedDataProgress implements IRunnableWithProgress
{
	List<Long>				moduleIds = null;

	ReturnStatus			returnStatus;

	public DeviceEraseLoggedDataProgress(ReturnStatus returnStatus)
	{
		this.returnStatus = returnStatus;
	}
	
	public DeviceEraseLoggedDataProgress(ReturnStatus returnStatus, ArrayList<Long> moduleIds)
	{
		this.moduleIds = moduleIds;
		this.returnStatus = returnStatus;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
	        InterruptedException
	{
		monitor.beginTask("Erasing logged data", IProgressMonitor.UNKNOWN);
		String info = new String();
		DockingStation ds = null;
		try
		{
			if (moduleIds == null) {
				// Queried inside run, so the list reflects the sensors docked when the task
				// starts.
				moduleIds = DockingStation_.getMonitorModuleIdList();
			}
			if (moduleIds.isEmpty()) {
				returnStatus.setWarning("No docked sensors detected");
				return;
			}
			for (long moduleId : moduleIds) {
				try
				{
					ds = DockingStation_.openByDeviceId(moduleId);
					if (!ds.isMonitorPresent()) {
						returnStatus.setFailure("Sensor with module ID " + moduleId + "not found.");
						// Returning here skips the remaining modules and the final
						// setReturnObject.
						return;
					}
					final Device d = ds.getAttachedDevice();
					
					d.eraseLoggedData();
					// The commit follows the erase on each sensor, before its station is closed.
					d.cmd_config_commit();
				}
				finally {
					// Runs once per module, even when the erase or commit throws.
					if (ds != null) {
						try {
							ds.close();
						} catch (Exception e) {
							returnStatus.setFailure("Failed to close docking station after erasing logged datas.");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any device exception ends the loop, so later modules keep their data.
			returnStatus.setFailure("Failed to erase the sensor's logged data.");
		}

		returnStatus.setReturnObject(info);
	}
}
