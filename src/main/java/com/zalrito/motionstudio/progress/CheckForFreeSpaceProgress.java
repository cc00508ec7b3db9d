/*
 * Collects flash storage usage for the sensor on each attached docking station, with one worker
 * thread per dock, under an Eclipse progress monitor. run creates one status object per dock index
 * before any thread starts, so each worker writes only the entry at its own index, and docks
 * without a sensor keep a fresh status. After polling until no worker is alive, run puts any
 * bad-configuration messages into the status message and the list of statuses into the return
 * object.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.APDMBadConfigurationException;
import com.zalrito.APDMException;
import com.zalrito.Device;
import com.zalrito.DockingStation;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.apdm_device_status_t_;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.swig.apdm_device_status_t;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * This class checks for free space on all the attached docked monitors. The device statuses holding the free space are returned as the return object of the return status.
 */
public class CheckForFreeSpaceProgress implements IRunnableWithProgress {

	/**
	 * Return status
	 */
	ReturnStatus returnStatus;

	/**
	 * APDM source drives
	 */
	ArrayList<File> apdmSourceDrives;

	/**
	 * Constructor
	 * 
	 * @param returnStatus
	 *            The return status
	 */
	public CheckForFreeSpaceProgress(ReturnStatus returnStatus) {
		this.returnStatus = returnStatus;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		monitor.beginTask("Checking for free space on sensors", IProgressMonitor.UNKNOWN);

		/* iterate through all the docking stations. */
		int numDockingStations = 0;
		try {
			// A failure to count the docks is only printed; numDockingStations stays 0, so no
			// threads start and an empty list is returned.
			numDockingStations = DockingStation_.getNumAttached();
		} catch (APDMException e1) {
			e1.printStackTrace();
		}
		// one status per docking station, filled in by the worker threads
		final ArrayList<apdm_device_status_t> deviceStatuses = new ArrayList<apdm_device_status_t>();
		for (int iDock = 0; iDock < numDockingStations; iDock++) {
			// Entries are created before the threads start, so workers only read the list and
			// never change its size.
			apdm_device_status_t deviceStatus = apdm_device_status_t_.__newInstance();
			deviceStatuses.add(deviceStatus);
		}
		String warningMessage = "Error encounter calculating free space for saving data on the sensors:\n";
		final List<String> warningMessages = Collections.synchronizedList(new ArrayList<String>());
		ArrayList<Thread> workingThreads = new ArrayList<Thread>();

		for (int i = 0; i < numDockingStations; i++) {
			final int dockIndex = i;
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					DockingStation ds = null;
					Device d = null;
					String caseId = null;

					try {
						ds = DockingStation_.openByIndex(dockIndex);

						if (ds.isMonitorPresent()) {
							d = ds.getAttachedDevice();
							// caseId is read before the size calculation, so a bad-configuration
							// warning raised after this call names the sensor, while one raised
							// earlier shows null.
							caseId = d.cmd_get_device_case_id();
							long mbytesTotal = 7120; // fixed capacity in MB
							// Casting to long first makes the multiply 64-bit; for example, block
							// 2048000 gives 1048576000 bytes, or 1000 MB, and any usage over 7000
							// MB is capped at 7000.
							long mbytesUsed = (long) d.getCurrentFlashBlock() * 512l / 1048576l; // used 512 byte blocks, in MB
							if (mbytesUsed > 7000)
								mbytesUsed = 7000;
							apdm_device_status_t deviceStatus = deviceStatuses.get(dockIndex);
							deviceStatus.setSd_mbytes_total(mbytesTotal);
							deviceStatus.setSd_mbytes_used(mbytesUsed);
						}
					} catch (APDMBadConfigurationException ex) {
						// Bad-configuration errors become user-facing warnings; other device
						// errors are only logged.
						warningMessages.add("CaseId: " + caseId + "\n" + ex.getMessage());
					} catch (APDMException e) {
						LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
					} finally {
						if (ds != null) {
							try {
								ds.close();
							} catch (APDMException e) {
								LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
							}
						}
					}
				}
			});
			workingThreads.add(t);
			t.start();
		}
		boolean stillProcessing = true;
		// Polls every 100 ms until no worker is alive, so every status entry is final before the
		// list is returned.
		while (stillProcessing) {
			stillProcessing = false;
			for (Thread t : workingThreads) {
				if (t.isAlive()) {
					stillProcessing = true;
				}
			}
			Thread.sleep(100);
			warningMessage = "Invalid configuration read from device(s):\n";
		}
		// Warnings are appended with no separator between them, each starting with its case ID
		// line, and they go into the message rather than into a failure.
		if (warningMessages.size() > 0) {
			for (String warning : warningMessages) {
				warningMessage += warning;
			}
			returnStatus.setMessage(warningMessage);
		}
		// The return object is the list indexed by dock, whatever happened in the workers.
		returnStatus.setReturnObject(deviceStatuses);

	}
}
