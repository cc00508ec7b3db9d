/*
 * Runs a hardware self-check, first over each docking station whose ID is listed and then over
 * each attached access point, with each device appending its findings to the shared info_list and
 * error_list. Cancellation is checked before each device and ends the run early, leaving the lists
 * as they stand. Each device that opens is closed in a finally block, even when its check throws.
 */
package com.zalrito.motionstudio.util;

import com.zalrito.AP;
import com.zalrito.DockingStation;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.AP_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SystemCheck extends com.zalrito.util.SystemCheck {

	public static void runSystemCheck(List<String> info_list, List<String> error_list, IProgressMonitor monitor)
			throws Exception {

		if (monitor.isCanceled())
			return;
		List<Long> dock_id_list = DockingStation_.getDockIdList();
		for (Long dock_id : dock_id_list) {
			if (monitor.isCanceled())
				return;
			// The dock must be visible on the bus before its index can be resolved from its serial
			// number; a dock that fails to open is reported and skipped.
			DockingStation_.waitForIdToShowUpOnBusStatic(dock_id, DockingStation.DEFAULT_DEVICE_BUS_RESET_TIMEOUT);
			int idx = DockingStation_.getIndexBySerialNumberStatic(dock_id);
			DockingStation ds = DockingStation_.openByIndex(idx);
			if (ds == null) {
				System.out.println("Unable to open dock ID number " + dock_id);
				error_list.add("Unable to open dock ID number " + dock_id);
				continue;
			}
			monitor.subTask("Checking docking station " + idx);
			try {
				ds.systemCheck(info_list, error_list);
			} finally {
				ds.close();
			}
		}

		// check APs
		if (monitor.isCanceled())
			return;
		int num_aps = AP_.getNumAPsAttached();
		for (int i = 0; i < num_aps; ++i) {
			if (monitor.isCanceled())
				return;
			AP ap = null;
			try {
				ap = AP_.openAPByIndex(i);
				monitor.subTask("Checking access point " + i);
				ap.systemCheck(info_list, error_list);
			} finally {
				if (ap != null)
					ap.close();
			}
		}
	}

}
