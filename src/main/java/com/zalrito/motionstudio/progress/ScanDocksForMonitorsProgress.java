/*
 * Scans every attached docking station in parallel, one thread per dock, and waits for each docked
 * sensor to respond. It then applies the requested power mode and collects each sensor's case ID
 * into a list handed back through a shared ReturnStatus. Each thread writes only to its own
 * ReturnStatus, and the calling thread polls until all threads have ended before merging them, so
 * any failure on one dock becomes a single combined failure. In ON mode it then restores a saved
 * context from disk and opens it, and records whether a configuration is active. The static work
 * method can be called directly or through run, using the values fixed by a constructor.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.APDMException;
import com.zalrito.Context;
import com.zalrito.Device;
import com.zalrito.DockingStation;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.APDMException_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.AP_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.Context_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;
import com.zalrito.motionstudio.models.ApdmFileUtil;
import com.zalrito.motionstudio.properties.PropertyManager;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.swig.APDMDeviceConfig;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

/* a task to scan for monitors in their docks and perform some action on them all. */
public class ScanDocksForMonitorsProgress implements IRunnableWithProgress {

	/**
	 * Receives the outcome: a list of case IDs on success, a combined failure message, or a
	 * warning from the ON-mode reconfiguration.
	 */
	ReturnStatus returnStatus;

	/* the action to apply to every docked sensor after scanning/waiting for them to show up */
	public enum MonitorPowerMode {
		NONE, ON, OFF, STANDBY, CLOCK
	};

	/**
	 * Fixed per instance by the constructors and passed unchanged to work by run.
	 */
	final MonitorPowerMode monitorPowerMode;
	final boolean waitForVolumeMount;
	/**
	 * When false, each dock reports the value from getCaseIdNumber instead of the case ID string.
	 */
	final boolean getCaseIdStrs;

	/* perform a station scan, apply the power mode to each docked sensor and report each sensor's case ID
	 * through the passed in return status */
	public static void work(ReturnStatus returnStatus, IProgressMonitor monitor,
			final MonitorPowerMode monitorPowerMode, final boolean waitForVolumeMount, final boolean getCaseIdStrs) {
		try {
			// The monitor is optional, and every progress call is guarded, so work can run with
			// null.
			if (monitor != null) {
				if (monitorPowerMode == MonitorPowerMode.ON) {
					monitor.beginTask("Re-applying last configuration", IProgressMonitor.UNKNOWN);
				} else if (monitorPowerMode == MonitorPowerMode.OFF) {
					monitor.beginTask("Powering off all docked sensors", IProgressMonitor.UNKNOWN);
				} else if (monitorPowerMode == MonitorPowerMode.STANDBY) {
					monitor.beginTask("Placing all docked sensors in standby mode", IProgressMonitor.UNKNOWN);
				} else if (monitorPowerMode == MonitorPowerMode.NONE) {
					monitor.beginTask("Checking for docked sensors", IProgressMonitor.UNKNOWN);
				} else {
					// CLOCK, the only remaining value, falls through to this label.
					monitor.beginTask("Setting clocks on all docked sensors", IProgressMonitor.UNKNOWN);
				}
				monitor.subTask("Checking for docked sensors");
			}

			// The count is read once, so docks attached later are not scanned; with zero docks no
			// threads start and the result is an empty list.
			int numDockingStations = DockingStation_.getNumAttached();

			/* give each docking station its own thread so we can manage them in parallel */
			final ArrayList<Thread> workingThreads = new ArrayList<Thread>();
			final ArrayList<ReturnStatus> returnStatuses = new ArrayList<ReturnStatus>();
			for (int i = 0; i < numDockingStations; i++) {
				// One ReturnStatus per thread keeps the threads from writing to shared state; they
				// are merged only after every thread has ended.
				final ReturnStatus threadReturnStatus = new ReturnStatus();
				returnStatuses.add(threadReturnStatus);
				// Copied into a final local so the anonymous Runnable can capture the loop index.
				final int iDock = i;
				Thread thread = new Thread(new Runnable() {
					public void run() {
						DockingStation ds = null;
						try {
							ds = DockingStation_.openByIndex(iDock);

							/* only act if a sensor is docked in this station */
							if (ds.isMonitorPresent()) {
								Device d = ds.getAttachedDevice();
								long startTime = System.currentTimeMillis();
								long serialNumber = ds.getSerialNumber();

								/* wait for the dock to forward data from the sensor */
								boolean monitorForwarding = ds.isMonitorDataForwardingEnabled();
								// With one poll per second, 40000 ms allows roughly 40 checks
								// before this dock is given up on.
								final long timeoutInMs = 40 * 1000;
								while (!monitorForwarding && System.currentTimeMillis() - startTime < timeoutInMs) {
									monitorForwarding = ds.isMonitorDataForwardingEnabled();
									Thread.sleep(1000);
									Console.writeToLogConsole("Waiting to connect to unresponsive sensor. It may still be booting up. ("
											+ (System.currentTimeMillis() - startTime) + " ms)");
								}

								// The thrown exception is caught below and marks this dock as
								// failed, which makes the whole scan fail.
								if (!monitorForwarding) {
									throw APDMException_
											.__newInstance("Cannot establish communications with the sensor in dock "
													+ serialNumber);
								}

								int ping_mode;

								/* ensure we're in some mode */
								try {
									// A failed first ping gets one retry after 1 s; if the retry
									// also fails, the error is logged and the thread returns
									// without setting failure, so this dock is left out of the
									// results.
									ping_mode = d.cmd_ping();
								} catch (APDMException e) {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									try {
										ping_mode = d.cmd_ping();
									} catch (APDMException e1) {
										String errorMessage = "Error pinging sensor on dock " + serialNumber;
										LoggingUtil.logError(errorMessage, e1);
										return;
									}
								}

								/* if we're in an unknown mode, then wait for the sensor to boot */
								if (ping_mode <= 1) {
									Console.writeToLogConsole("Waiting for unresponsive sensor to boot... ("
											+ (System.currentTimeMillis() - startTime) + " ms)");
									// Modes of 1 or below are treated as not yet booted, so after
									// this 6 s wait the mode is read once more.
									Thread.sleep(6000);
								}

								/* Check to verify mode again so we can figure out what to do next */
								ping_mode = d.cmd_ping();
								// If the mode is still 1 or below, the dock is logged and skipped
								// without a failure flag.
								if (ping_mode <= 1) {
									LoggingUtil.logError("Sensor on dock " + iDock
											+ " unresponsive and may be bricked");
									return;
								}

								if (monitorPowerMode == MonitorPowerMode.ON || monitorPowerMode == MonitorPowerMode.CLOCK) {
									// ON and CLOCK both clear the always-off flag and set the
									// sensor clock; the boolean passed to setTimeNow depends only
									// on whether the hardware state is V1.
									d.cmd_config_set(APDMDeviceConfig.CONFIG_ALWAYS_OFF, 0L);
									if (Activator.getHardwareState().equals("V1")) {
										d.setTimeNow(false);
									} else {
										d.setTimeNow(true);
									}
								} else if (monitorPowerMode == MonitorPowerMode.OFF) {
									// OFF sets the always-off flag and then commits the
									// configuration.
									d.cmd_config_set(APDMDeviceConfig.CONFIG_ALWAYS_OFF, 1L);
									d.cmd_config_commit();
								} else if (monitorPowerMode == MonitorPowerMode.STANDBY) {
									d.cmd_standby();
									// On non-V1 hardware, standby ends this dock's work here,
									// before the case ID is read, so the dock adds no entry to the
									// list.
									if (!Activator.getHardwareState().equals("V1")) {
										return;
									}
									d.cmd_config_commit();
								}

								// Every mode that reaches this point reads the case ID, including
								// NONE.
								String caseId = d.cmd_get_device_case_id();

								if (waitForVolumeMount) {
									startTime = System.currentTimeMillis();
									boolean volumeFound = ApdmFileUtil.getSourceDrive(caseId) != null;
									// A 10000 ms deadline with 500 ms sleeps gives about 20 polls;
									// a volume that never mounts is only logged, and the case ID
									// is still reported.
									while (!volumeFound && System.currentTimeMillis() < startTime + 10000) {
										Console.writeToLogConsole("Waiting for volume to mount for sensor with case ID: "
												+ caseId);
										Thread.sleep(500);
										volumeFound = ApdmFileUtil.getSourceDrive(caseId) != null;
									}
									if (!volumeFound) {
										LoggingUtil.logError("Volume didn't mount within a reasonable time for sensor "
												+ caseId);
									} else {
										Console.writeToLogConsole("Volume mounted for sensor with case ID: " + caseId);
									}
								}

								/* either return the case ID string or its number */
								if (getCaseIdStrs) {
									threadReturnStatus.setReturnObject(caseId);
								} else {
									threadReturnStatus.setReturnObject(ApdmFileUtil.getCaseIdNumber(caseId));
								}
							}
						} catch (APDMException e) {
							// Any APDMException in this thread, including the timeout above,
							// becomes a failure message naming the dock index.
							threadReturnStatus.setFailure();
							threadReturnStatus.setMessage("Error encountered while waiting for sensor on dock "
									+ iDock);
							LoggingUtil.logError("Error encountered while waiting for sensor on dock " + iDock, e);
						} catch (InterruptedException e) {
						} finally {
							// The dock handle is closed on every exit path, including the early
							// returns above.
							if (ds != null) {
								try {
									ds.close();
								} catch (APDMException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
				workingThreads.add(thread);
				thread.start();
			}

			// Polls in 100 ms steps until no worker thread is alive; an interrupt is logged and
			// the wait goes on.
			boolean stillProcessing = true;
			while (stillProcessing) {
				stillProcessing = false;
				for (Thread thread : workingThreads) {
					if (thread.isAlive()) {
						stillProcessing = true;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
				}
			}

			ArrayList<Object> foundCaseIds = new ArrayList<Object>();
			String errorDetail = "";
			boolean errorFound = false;

			// Failure messages are joined as bullets; for example, two failed docks give two
			// bullets, each followed by a blank line.
			for (ReturnStatus threadReturnStatus : returnStatuses) {
				if (threadReturnStatus.failure()) {
					errorDetail += "\u2022 " + threadReturnStatus.getMessage() + "\n\n";
					errorFound = true;
				} else {
					Object returnObject = threadReturnStatus.getReturnObject();
					// Null means the dock had no sensor or its thread stopped before reporting.
					if (returnObject != null) {
						if (returnObject instanceof Integer) {
							foundCaseIds.add(returnObject);
						} else {
							foundCaseIds.add((String) returnObject);
						}
					}
				}
			}

			// A failure on any one dock returns here, before the ON step and without handing back
			// the IDs that were found.
			if (errorFound) {
				returnStatus.setFailure(errorDetail);
				return;
			}

			if (monitorPowerMode == MonitorPowerMode.ON) {
				if (monitor != null) {
					monitor.subTask("Re-applying last configuration");
				}

				/* power everything on, and apply whichever configuration we have */
				boolean configIsActive = false;

				int nAPs = AP_.getNumAPsAttached();

				/* check the current recording mode */
				String currentMode = PropertyManager.getInstance().getPropertyValue("recording_mode");
				// Only the two streaming modes need a context; any other recording mode counts as
				// already configured.
				if (!currentMode.equals("Rapid Synchronized Streaming")
						&& !currentMode.equals("Synchronized Streaming")) {
					/* we're in local logging mode, nothing more to do here! */
					configIsActive = true;
				} else if (nAPs == 0) {
					// Without access points the warning is set and configIsActive stays false.
					returnStatus
							.setWarning("No access points detected.\n\nPlug in your access point(s) before re-applying the configuration.");
				} else {

					/* Apply the saved state to the now active docks, if any. */
					Context context = Context_.getInstance();
					File dumpFile = new File(PropertyManager.getInstance().getPropertyValue("context_dump_file"));

					try {
						// If there is no dump file, no error is raised and configIsActive stays
						// false.
						if (dumpFile.exists()) {
							context.restoreContextFromDisk(dumpFile);

							int min_latency_seconds = 0;
							int max_latency_seconds = 65535;
							// The context is opened with a max latency of 0, held for 3 s, and
							// then raised to 65535.
							context.open();
							context.setMaxLatency(min_latency_seconds);
							Thread.sleep(3000);
							context.setMaxLatency(max_latency_seconds);

							Console.writeToDebugConsole("Successfully re-applied last configuration");
							configIsActive = true;
						}
					} catch (Exception ex) {
						returnStatus
								.setWarning("Your last configuration could not be re-applied.\n\nCreate a new configuration instead.");
						LoggingUtil.logInfo("Error encountered restoring stored configuration", ex);
					} finally {
						// Closed whether the restore succeeds or throws.
						context.close();
					}
				}

				// Stored as the string "true" or "false" and set on every ON run, including the
				// warning paths.
				PropertyManager.getInstance().setPropertyValue("configuration_active", String.valueOf(configIsActive));
			}

			if (monitor != null) {
				monitor.done();
			}

			/* return the found devices to the function which instantiated this progress monitor */
			returnStatus.setReturnObject(foundCaseIds);
		} catch (Exception e) {
			// Any other exception, such as one thrown while counting docks, becomes a generic
			// failure.
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			returnStatus
					.setFailure("Error encountered while waiting for sensors to dock. Try resetting the docking stations.");
		}
	}

	/**
	 * Plain scan: no power change, no volume wait, and numeric case IDs.
	 */
	public ScanDocksForMonitorsProgress(ReturnStatus returnStatus) {
		this.returnStatus = returnStatus;
		monitorPowerMode = MonitorPowerMode.NONE;
		waitForVolumeMount = false;
		getCaseIdStrs = false;
	}

	public ScanDocksForMonitorsProgress(ReturnStatus returnStatus, MonitorPowerMode monitorPowerMode,
			boolean waitForVolumeMount) {
		this.returnStatus = returnStatus;
		this.monitorPowerMode = monitorPowerMode;
		this.waitForVolumeMount = waitForVolumeMount;
		getCaseIdStrs = false;
	}

	public ScanDocksForMonitorsProgress(ReturnStatus returnStatus, MonitorPowerMode monitorPowerMode,
			boolean waitForVolumeMount, boolean getCaseIdStrs) {
		this.returnStatus = returnStatus;
		this.monitorPowerMode = monitorPowerMode;
		this.waitForVolumeMount = waitForVolumeMount;
		this.getCaseIdStrs = getCaseIdStrs;
	}

	/**
	 * Delegates with the values fixed at construction.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		work(returnStatus, monitor, monitorPowerMode, waitForVolumeMount, getCaseIdStrs);
	}

}
