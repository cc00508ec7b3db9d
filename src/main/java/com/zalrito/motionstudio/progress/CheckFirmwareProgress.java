/*
 * Runs a firmware check on the attached hardware under an Eclipse progress monitor and reports the
 * result through the ReturnStatus given to the constructor. run stores the monitor, calls
 * checkSystemFirmware, then turns any collected error messages into a failure and packs the three
 * needs-update flags into the return object. checkSystemFirmware first rejects mixed hardware
 * generations, then checks access points one at a time in the calling thread, then starts one
 * worker thread per docking station and polls until none is alive. The workers and the calling
 * thread share the synchronized errorMessages list and the three boolean flags, and monitor must
 * be set before checkSystemFirmware runs.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.AP;
import com.zalrito.APDMException;
import com.zalrito.Device;
import com.zalrito.DockingStation;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.common.jvm.util.StringUtil;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.AP_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;
import com.zalrito.motionstudio.util.ConfigurationUtil;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * This class checks the firmware of all the attached access points and docking
 * stations, as well as any docked monitor.
 */
public class CheckFirmwareProgress implements IRunnableWithProgress {

	/**
	 * Local reference to monitor
	 */
	private IProgressMonitor monitor = null;

	/**
	 * Return status
	 */
	ReturnStatus returnStatus;

	/**
	 * True if an AP needs to be updated
	 */
	boolean apNeedsUpdate = false;

	/**
	 * True if a docking station needs to be updated
	 */
	boolean dsNeedsUpdate = false;

	/**
	 * True if a sensor needs to be updated
	 */
	boolean monitorNeedsUpdate = false;

	/**
	 * List of error messages, also filled by the worker threads
	 */
	final List<String> errorMessages = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * List of warning messages
	 */
	final ArrayList<String> warningMessages = new ArrayList<String>();

	/**
	 * Constructor
	 * 
	 * @param returnStatus
	 *            the return status
	 */
	public CheckFirmwareProgress(ReturnStatus returnStatus) {
		// run writes into this object: a failure or warning message when there is one, and in
		// every run an Object[] holding the three flags.
		this.returnStatus = returnStatus;
	}

	/**
	 * Checks the system firmware
	 */
	private void checkSystemFirmware() {

		monitor.subTask("Checking hardware compatibility");
		// checkHardwareState can record a failure in returnStatus itself, so the status is checked
		// before the returned string is used.
		String hardwareState = ConfigurationUtil.checkHardwareState(returnStatus);
		if (returnStatus.failure()) {
			return;
		} else {
			// Mixed hardware ends the check with a failure set directly on returnStatus rather
			// than in errorMessages, so run leaves that failure in place and still returns the
			// flags, all still false at this point.
			if (hardwareState.equals("MIXED")) {
				returnStatus.setFailure("Both V1 and V2 hardware is attached to your computer. You cannot mix hardware versions. Unplug either the V1 or V2 hardware from your computer and try again.");
				return;
			}
			// store the detected hardware state
			Activator.setHardwareState(hardwareState);
		}

		monitor.subTask("Checking access points");

		/* check all the APs. */
		int numAPs = 0;
		try {
			// If the access points cannot be counted, the method returns at once, so no docking
			// station is checked either.
			numAPs = AP_.getNumAPsAttached();
		} catch (APDMException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "Error encountered retrieving the number of attached Access Points", e);
			errorMessages.add("Error encountered retrieving the number of attached Access Points");
			return;
		}

		// Access points are opened and checked one at a time, in index order; the first one that
		// is out of date, or fails to open or verify, stops the whole method and skips all docking
		// stations.
		for (int i = 0; i < numAPs; i++) {
			AP ap = null;
			try {
				ap = AP_.openAPByIndex(i);
			} catch (APDMException e) {
				LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "Error encountered opening Access Point #" + (i + 1), e);
				errorMessages.add("Error encountered opening Access Point #" + (i + 1));
				return;
			}
			// The finally closes the AP on every exit path, including the early return for an
			// out-of-date AP; a close error is recorded and also ends the method.
			try {
				try {
					if (!ap.verifySupportedVersion()) {
						apNeedsUpdate = true;
						// an out of date AP ends the check
						return;
					}
				} catch (APDMException e) {
					LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "Error encountered opening Access Point #" + (i + 1), e);
					errorMessages.add("Error encountered opening Access Point #" + (i + 1));
					return;
				}
			} finally {
				if (ap != null) {
					try {
						ap.close();
					} catch (APDMException e) {
						LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "Error encountered closing Access Point #" + (i + 1), e);
						errorMessages.add("Error encountered closing Access Point #" + (i + 1));
						return;
					}
				}
			}
		}

		/* iterate through all the docking stations. */
		int nDocks;
		try {
			// The dock count decides how many worker threads start, one per dock index.
			nDocks = DockingStation_.getNumAttached();
		} catch (APDMException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "Error encountered retrieving number of Docking Stations", e);
			errorMessages.add("Error encountered retrieving number of Docking Stations");
			return;
		}
		ArrayList<Thread> workingThreads = new ArrayList<Thread>();
		monitor.subTask("Checking docking stations and sensors");
		for (int i = 0; i < nDocks; i++) {
			// Copied into a final local so the anonymous Runnable can capture the index.
			final int iDock = i;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each worker opens its own DockingStation by index and closes it in the
					// finally; it records problems in the synchronized errorMessages list and
					// reports out-of-date hardware by setting dsNeedsUpdate or monitorNeedsUpdate.
					DockingStation ds = null;
					try {
						try {
							ds = DockingStation_.openByIndex((iDock));
						} catch (APDMException e) {
							String errorMessage = "Error encountered opening dock at index " + iDock;
							LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, e);
							errorMessages.add(errorMessage);
							return;
						}
						assert (ds != null);

						String dockID = "";
						try {
							// The case ID names the dock in every later error message of this
							// worker.
							dockID = ds.getCaseId();
						} catch (APDMException e) {
							String errorMessage = "Error encountered getting the case ID of dock at index " + iDock;
							LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, e);
							errorMessages.add(errorMessage);
							return;
						}

						try {
							if (!ds.verifySupportedVersion()) {
								dsNeedsUpdate = true;
								return; // dock needs updating, its sensor is not checked
							}
						} catch (APDMException e) {
							String errorMessage = "Error encountered verifying the firmware version of dock " + dockID;
							LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, e);
							errorMessages.add(errorMessage);
							return;
						}

						boolean monitorPresent = false;
						try {
							monitorPresent = ds.isMonitorPresent();
						} catch (APDMException e) {
							String errorMessage = "Error encountered checking the presence of a sensor on dock " + dockID;
							LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, e);
							errorMessages.add(errorMessage);
							return;
						}
						// An empty dock is not an error; the worker simply ends.
						if (!monitorPresent) {
							return;
						}

						/* test comms on all docked sensors. */
						Device d = ds.getAttachedDevice();
						/* check for data forwarding, waiting up to 40 seconds. */
						long startTime = System.currentTimeMillis();
						boolean monitorForwarding = false;
						try {
							// Forwarding is checked once here, and the loop below re-polls only
							// while it is off: each pass polls, sleeps 1000 ms and logs the
							// elapsed time (about 1000, 2000, … ms), stopping once 40000 ms have
							// passed since startTime.
							monitorForwarding = ds.isMonitorDataForwardingEnabled();
						} catch (APDMException e) {
							String errorMessage = "Error encountered checking whether sensor is forwarding data on dock " + dockID;
							LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, e);
							errorMessages.add(errorMessage);
							return;
						}
						while (!monitorForwarding && (System.currentTimeMillis() - startTime) < 40000) {
							try {
								monitorForwarding = ds.isMonitorDataForwardingEnabled();
							} catch (APDMException e) {
								String errorMessage = "Error encountered checking whether sensor is forwarding data on dock " + dockID;
								LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, e);
								errorMessages.add(errorMessage);
								return;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Console.writeToLogConsole("Waiting to connect to unresponsive sensor. It may still be booting up. (" + (System.currentTimeMillis() - startTime)
									+ " ms)");
						}
						// Timing out without forwarding counts as an error, not as a sensor that
						// needs an update.
						if (!monitorForwarding) {
							String errorMessage = "Sensor on dock " + dockID + " is not forwarding data";
							LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, null);
							errorMessages.add(errorMessage);
							return;
						}
						int ping_mode;
						// ping the sensor, retrying once after a short wait on failure
						try {
							ping_mode = d.cmd_ping();
						} catch (APDMException e2) {
							try {
								Thread.sleep(1000); // Handle potentially unresponsive monitors.
							} catch (InterruptedException e) {
								e2.printStackTrace();
							}
							try {
								ping_mode = d.cmd_ping();
							} catch (APDMException e) {
								String errorMessage = "Error pinging sensor on dock " + dockID;
								LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, null);
								errorMessages.add(errorMessage);
								return;
							}
						}
						// Whatever the first result, the sensor is pinged once more below; a first
						// result of 1 or less adds a 6000 ms wait before that second ping.
						if (ping_mode <= 1) { // Monitor may still be booting up.
							Console.writeToLogConsole("Waiting for unresponsive sensor to boot... " + (System.currentTimeMillis() - startTime) + " ms");
							try {
								Thread.sleep(6000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						try {
							ping_mode = d.cmd_ping();
						} catch (APDMException e) {
							String errorMessage = "Error pinging sensor on dock " + dockID;
							LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, null);
							errorMessages.add(errorMessage);
							return;
						}
						if (ping_mode <= 1) { // Monitor is still not out of bootup, requires re-flashing.
							// A sensor still at ping_mode 1 or less is reported as needing an
							// update rather than as an error.
							monitorNeedsUpdate = true;
							return;
						}
						// verify the sensor firmware version
						try {
							// Only a sensor whose second ping returns more than 1 reaches the
							// firmware version check.
							if (!d.verifySupportedVersion()) {
								monitorNeedsUpdate = true;
								return;
							}
						} catch (APDMException e) {
							String errorMessage = "Error verifying the sensor firmware version for the sensor on dock " + dockID;
							LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, null);
							errorMessages.add(errorMessage);
							return;
						}

					} finally {
						if (ds != null) {
							try {
								ds.close();
							} catch (APDMException e1) {
								// A close failure is recorded as the full stack trace text rather
								// than as a short message.
								LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e1);
								errorMessages.add(StringUtil.getStackTraceAsString(e1));
							}
						}
					}
				}
			});
			workingThreads.add(t);
			// Threads start right away and run concurrently; the flags and messages they write are
			// read only after the polling loop below finds none alive.
			t.start();
		}

		boolean stillProcessing = true;
		// Polls every 100 ms until no worker is alive; the sleep follows each scan, so at least
		// one 100 ms wait happens even with zero docks.
		while (stillProcessing) {
			stillProcessing = false;
			for (Thread t : workingThreads) {
				if (t.isAlive()) {
					stillProcessing = true;
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// monitor must be stored before checkSystemFirmware runs, because that method calls
		// subTask on it.
		this.monitor = monitor;
		monitor.beginTask("Checking for out of date firmware.", IProgressMonitor.UNKNOWN);
		checkSystemFirmware();
		// Errors take precedence over warnings; the list's toString joins the messages inside
		// brackets, separated by commas.
		if (!errorMessages.isEmpty()) {
			returnStatus.setFailure(errorMessages.toString());
		} else if (!warningMessages.isEmpty()) {
			returnStatus.setWarning(warningMessages.toString());
		}
		// The flags go out in the order AP, dock, sensor, and are set even when the check failed.
		Object[] returnData = { apNeedsUpdate, dsNeedsUpdate, monitorNeedsUpdate };
		returnStatus.setReturnObject(returnData);
		monitor.done();
	}

}
