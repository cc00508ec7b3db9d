/*
 * Checks the firmware of attached access points and docked sensors, then reports the findings
 * through a ReturnStatus. run must be the entry point, because it stores the progress monitor that
 * checkSystemFirmware uses. The access points are checked one after another. After that, each
 * docking station is handled on its own thread, which adds versions, calibration results and
 * errors to shared synchronized collections. When every thread has been joined, run compares the
 * collected versions with the version in the bundled firmware file names and packs all results
 * into one positional array.
 */
package com.zalrito.motionstudio.progress;

import cc.alcina.framework.common.client.util.LooseContext;

import com.zalrito.AP;
import com.zalrito.APDMException;
import com.zalrito.Device;
import com.zalrito.DockingStation;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.common.jvm.util.StringUtil;
import com.zalrito.motionstudio.device.proxy.ApdmHardwareProxy;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.AP_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.util.V2FirmwareUtil;
import com.zalrito.swig.monitor_state_t;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class V2CheckFirmwareProgress implements IRunnableWithProgress
{

	/**
	 * Stays null until run assigns it, so checkSystemFirmware can only be called from run.
	 */
	private IProgressMonitor monitor = null;
	/**
	 * Receives the failure or warning text and the result array. It is supplied by the caller and
	 * set by run.
	 */
	ReturnStatus returnStatus;

	// return data
	boolean apNeedsUpdate = false;
	/**
	 * Set when a docked device fails verifySupportedVersion. That dock's thread then skips its
	 * bootloader, calibration and time steps.
	 */
	boolean monitorNeedsUpdate = false;
	
	/**
	 * These flags are derived in run. Mismatch means more than one distinct version. Old or too
	 * new means the single version sorts before or after the bundled file's version. All stay
	 * false when no version was collected.
	 */
	boolean firmwareMismatch = false;
	boolean firmwareOld = false;
	boolean firmwareTooNew = false;
	boolean actigraphyFirmwareMismatch = false;
	boolean actigraphyFirmwareOld = false;
	boolean actigraphyFirmwareTooNew = false;
	/**
	 * Any entry makes run report failure. The list is synchronized because the dock threads append
	 * to it.
	 */
	final List<String> errorMessages = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Reported as a warning only when there are no errors.
	 */
	final List<String> warningMessages = new ArrayList<>();
	/**
	 * These are sets, so repeated versions count once and size() is the number of distinct
	 * versions. They are synchronized because the dock threads add to them at once.
	 */
	final Set<String> firmwareVersions = Collections.synchronizedSet(new HashSet<String>());
	final Set<String> actigraphyFirmwareVersions = Collections.synchronizedSet(new HashSet<String>());
	final Set<String> bootloaderVersions = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Holds the case IDs of docked sensors whose state reports a user calibration data mismatch.
	 */
	final List<String> opalsWithBadCal = Collections.synchronizedList(new ArrayList<String>());

	public V2CheckFirmwareProgress(ReturnStatus returnStatus)
	{
		this.returnStatus = returnStatus;
	}

	private void checkSystemFirmware()
	{
		// check for APs that need firmware update
		monitor.subTask("Checking access points");
		int numAPs = 0;
		try {
			// If the AP count cannot be read, the whole check ends, and the docks are never
			// examined.
			numAPs = AP_.getNumAPsAttached();
		} catch (APDMException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio",
					"Error encountered retrieving the number of attached Access Points", e);
			errorMessages.add("Error encountered retrieving the number of attached Access Points");
			return;
		}
		// Declared outside the loop and reset to null after closing. If openAPByIndex throws, the
		// finally block then sees null instead of an AP that is already closed.
		AP ap = null;
		for (int i=0;i<numAPs;i++) {
			try {
				try {
					ap = AP_.openAPByIndex(i);
				} catch (APDMException e) {
					LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "Error encountered opening Access Point #" + (i+1), e);
					errorMessages.add("Error encountered opening Access Point #" + (i+1));
					return;
				}
				try {
					// Only the first eight characters are kept, so versions that differ only after
					// that count as one.
					firmwareVersions.add(ap.getVersion().substring(0, 8));
					if (!ap.verifySupportedVersion()) {
						apNeedsUpdate = true;
						// The first AP with unsupported firmware ends the whole method. The
						// finally block still closes it, but later APs and every dock are skipped.
						return;
					}
				} catch (APDMException e) {
					LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "Error encountered opening Access Point #" + (i+1), e);
					errorMessages.add("Error encountered opening Access Point #" + (i+1));
					return;
				}
				try {
					bootloaderVersions.add(String.valueOf(ap.cmd_bootloader_version()));
				} catch (APDMException e) {
					LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "Error encountered opening Access Point #" + (i+1), e);
					errorMessages.add("Error encountered opening Access Point #" + (i+1));
					return;
				}
			} finally {
				if (ap != null) {
					try {
						ap.close();
						ap = null;
					} catch (APDMException e) {
						LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "Error encountered closing Access Point #" + (i+1), e);
						errorMessages.add("Error encountered closing Access Point #" + (i+1));
						// A return inside finally ends the method even when the try block
						// completed normally.
						return;
					}
				}
			}
		}

		// check for opals that need firmware update, or have bad calibration
		// etc
		int nDocks = 0;
		try {
			nDocks = DockingStation_.getNumAttached();
		} catch (APDMException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "Error encountered retrieving number of Docking Stations", e);
			errorMessages.add("Error encountered retrieving number of Docking Stations");
			return;
		}
		
		ArrayList<Thread> workingThreads = new ArrayList<Thread>();
		monitor.subTask("Checking docking stations and sensors");
		for(int i=0; i<nDocks; i++){
			final int iDock=i;
			// Each dock gets its own thread, so docks are queried in parallel. iDock is copied to
			// a final local so the runnable can capture it.
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					DockingStation ds = null;

					try{

						// Pushes a context entry under the proxy's sequence key, with a value that
						// is unique per dock index. The outer finally pops it, so the push and pop
						// stay paired on every early return.
						LooseContext.pushWithKey(ApdmHardwareProxy.CONTEXT_SEQUENCE, "CHECK_FIRMWARE_"+iDock);
						
						try {
							ds = DockingStation_.openByIndex(iDock);
						} catch (APDMException e) {
							String errorMessage = "Error encountered opening dock at index " + iDock;
							LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, e);
							errorMessages.add(errorMessage);
							return;
						}
						assert ds != null;
						// Stays empty until getCaseId succeeds, and it labels the later error
						// messages for this sensor.
						String dockID = "";
						try {
							dockID = ds.getCaseId();
						} catch (APDMException e) {
							String errorMessage = "Error encountered getting the case ID of dock at index " + iDock;
							LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, e);
							errorMessages.add(errorMessage);
							return;
						}

						
                        try {
                            Device d = ds.getAttachedDevice();
                            firmwareVersions.add(ds.getFirmwareVersion().toString().substring(0, 8));
                            actigraphyFirmwareVersions.add(ds.getActigraphyFirmwareVersion().toString().substring(0, 8));
                            // An unsupported sensor version ends only this dock's thread. The
                            // finally block still closes the dock and pops the context.
                            if (!d.verifySupportedVersion()) {
                                monitorNeedsUpdate = true;
                                return;
                            }
                        } catch (APDMException e) {
                            String errorMessage = "Error encountered verifying the firmware version of sensor " + dockID;
                            LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, e);
                            errorMessages.add(errorMessage);
                            return;
                        }

						try {
							Device d = ds.getAttachedDevice();
							bootloaderVersions.add(String.valueOf(d.cmd_bootloader_version()));
                            // A status of 1 for the mismatch state counts as bad calibration.
                            if (d.apdm_sensor_cmd_state_status(monitor_state_t.ERROR_STATE_USER_CAL_DATA_MISMATCH) == 1) {
                                opalsWithBadCal.add(dockID);
                            }
						} catch (Exception e) {
							String errorMessage = "Error encountered verifying calibration validity of sensor " + dockID;
							LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, e);
							errorMessages.add(errorMessage);
						}

						try {
						// set time on the docked sensor
						Device d = ds.getAttachedDevice();
						d.setTimeNow(true);
						} catch (Exception e) {
							String errorMessage = "Error encountered setting time on docked sensor " + dockID;
							LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", errorMessage, e);
							errorMessages.add(errorMessage);
						}
						
                        
					}finally{
						if(ds != null){
							try {
								ds.close();
							} catch (APDMException e) {
								// The log message is empty, so the stack trace string itself
								// becomes the error entry.
								LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
								errorMessages.add(StringUtil.getStackTraceAsString(e));
							}
						}
						LooseContext.pop();
					}
				
				}
			
			});
			workingThreads.add(thread);
			thread.start();
		}
		// Results are read only after every dock thread has finished. An interrupted join is
		// printed and retried, and the interrupt is set again once all are joined.
		boolean interrupted = false;
		// The isAlive loop retries join after an interrupt, so the results are never read while a
		// dock thread is still running.
		for(Thread thread: workingThreads){
			while (thread.isAlive()) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
					interrupted = true;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		this.monitor = monitor;
		monitor.beginTask("Checking for out of date firmware.",
				IProgressMonitor.UNKNOWN);
		checkSystemFirmware();
		// Errors take precedence over warnings. The list's toString gives a bracketed,
		// comma-separated text such as "[a, b]". The version checks and the result array below
		// still run after a failure.
		if (!errorMessages.isEmpty())
			returnStatus.setFailure(errorMessages.toString());
		else if (!warningMessages.isEmpty())
			returnStatus.setWarning(warningMessages.toString());
		
		if (firmwareVersions.size() > 1) {
			firmwareMismatch = true;
		} else if (firmwareVersions.size() == 1) {
			File defaultFirmwareFile = V2FirmwareUtil.getFirmwareFile();
			// Takes the second dot-separated segment of the file name. For example, a file named
			// "fw.X.bin" gives "X".
			String defaultFirmwareVersion = defaultFirmwareFile.getName().split("\\.")[1];
			List<String> firmwareVersionList = new ArrayList<>(firmwareVersions);
			// String.compareTo is lexicographic, not numeric. For example, "9" sorts after "10",
			// so versions only order correctly when they have equal length and format.
			if (firmwareVersionList.get(0).compareTo(defaultFirmwareVersion) < 0 ) {
				firmwareOld = true;
			} else if (firmwareVersionList.get(0).compareTo(defaultFirmwareVersion) > 0) {
				firmwareTooNew = true;
			}
		}
		// Same classification as above, using the actigraphy versions and the actigraphy firmware
		// file.
		if (actigraphyFirmwareVersions.size() > 1) {
			actigraphyFirmwareMismatch = true;
		} else if (actigraphyFirmwareVersions.size() == 1) {
			File defaultActigraphyFirmwareFile = V2FirmwareUtil.getActigraphyFirmwareFile();
			String defaultActigraphyFirmwareVersion = defaultActigraphyFirmwareFile.getName().split("\\.")[1];
			List<String> actigraphyFirmwareVersionList = new ArrayList<>(actigraphyFirmwareVersions);
			if (actigraphyFirmwareVersionList.get(0).compareTo(defaultActigraphyFirmwareVersion) < 0 ) {
				actigraphyFirmwareOld = true;
			} else if (actigraphyFirmwareVersionList.get(0).compareTo(defaultActigraphyFirmwareVersion) > 0) {
				actigraphyFirmwareTooNew = true;
			}
		}
		
		// Positional layout with twelve entries, indexed 0 to 11 in the order listed. A reader
		// that takes entries by index depends on this exact order.
		Object[] returnData = new Object[] { apNeedsUpdate, monitorNeedsUpdate, 
				firmwareMismatch, firmwareOld, firmwareTooNew, firmwareVersions,
				actigraphyFirmwareMismatch, actigraphyFirmwareOld, actigraphyFirmwareTooNew, actigraphyFirmwareVersions,
				bootloaderVersions,
				opalsWithBadCal };
		returnStatus.setReturnObject(returnData);
		// Closes the task on the monitor. No exception is thrown for device errors, because they
		// are reported only through returnStatus.
		monitor.done();
	}

}
