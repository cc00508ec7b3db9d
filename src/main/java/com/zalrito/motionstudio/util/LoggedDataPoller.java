/*
 * Runs a background polling loop that scans the docks for sensors and drives a dock, undock and
 * redock recording cycle, then copies, selects and converts the logged data. Each poll runs the
 * dock scan and compares the found case ids with the configured ids and with the previous poll's
 * ids. When the configured sensors are docked the cycle is armed; when every sensor is undocked a
 * backdated recording start is set; when the configured sensors are docked again, data is copied
 * into the import folder and the latest overlapping recording group is converted in an Eclipse
 * job. Progress and errors go out as record events through a dispatcher that holds the listener
 * passed in. A new poller stops the current one and waits until that loop clears the shared static
 * reference.
 */
package com.zalrito.motionstudio.util;

import com.zalrito.APDMException;
import com.zalrito.common.jvm.util.ApdmFile;
import com.zalrito.common.jvm.util.FileUtil;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.apdm_;
import com.zalrito.motionstudio.events.record.RecordErrorEvent;
import com.zalrito.motionstudio.events.record.RecordEvent;
import com.zalrito.motionstudio.events.record.RecordEventDispatcher;
import com.zalrito.motionstudio.events.record.RecordEventListener;
import com.zalrito.motionstudio.events.record.RecordMessageEvent;
import com.zalrito.motionstudio.events.record.RecordMessageEvent.MessageLevel;
import com.zalrito.motionstudio.events.record.RecordStatusEvent;
import com.zalrito.motionstudio.models.ApdmFileUtil;
import com.zalrito.motionstudio.models.FileConversion;
import com.zalrito.motionstudio.progress.ConvertRawDataProgress;
import com.zalrito.motionstudio.progress.ScanDocksForMonitorsProgress;
import com.zalrito.motionstudio.properties.PropertyManager;
import com.zalrito.motionstudio.views.ViewUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Shell;

public class LoggedDataPoller extends Thread {
	/**
	 * Shared across instances: set by the constructor and cleared only in run()'s final block, so
	 * a new poller's constructor can tell when the old loop has really ended.
	 */
	static volatile LoggedDataPoller currentPoller = null;
	private ReturnStatus returnStatus;
	/**
	 * Volatile so that stopPolling from another thread is seen by the loop; it is checked at the
	 * top of each poll and again right after the dock scan.
	 */
	private volatile boolean pollForData = true;
	/**
	 * Milliseconds between polls; it also sets how far back the recording start date is moved (2 ×
	 * 5000 = 10 seconds by default).
	 */
	public int pollingInterval = 5000;
	private Shell shell;
	private String savePath;
	private String importPath;
	private ArrayList<Integer> configuredCaseIds;
	/**
	 * When false, run returns after the first successful copy; when true, it re-arms for another
	 * recording.
	 */
	private boolean loop;
	private boolean onlyProcessNewRecordings;
	private Date recordStartDate;
	private ArrayList<Integer> foundMonitorCaseIds;
	/**
	 * Case ids seen by the previous completed poll; it starts empty, so a first poll with nothing
	 * docked counts as unchanged.
	 */
	private ArrayList<Integer> lastFoundMonitorCaseIds = new ArrayList<Integer>();
	private String fileName;
	private BigInteger startSync;
	private BigInteger endSync;
	private int minImportFileSize = 40000;
	RecordEventListener recordEventListener;
	RecordEventDispatcher recordEventDispatcher;
	boolean waitForVolumeMount = true;
	/**
	 * True between a successful readyToRecord and the redock that triggers processing; it gates
	 * both the start-of-recording check and the waiting-phase messages.
	 */
	boolean configuredMonitorsDockedAtLeastOnce = false;

	/**
	 * Stops any current poller and waits in 500 ms steps until that poller's run loop exits and
	 * clears currentPoller; interrupts during the wait are ignored. Only then does this instance
	 * become current and register the listener with its own dispatcher.
	 */
	public LoggedDataPoller(ReturnStatus returnStatus, Shell shell, RecordEventListener recordEventListener, boolean dispatchToUI, String savePath,
			boolean loop, boolean onlyProcessNewRecordings) {
		this.returnStatus = returnStatus;
		this.shell = shell;
		this.savePath = savePath;
		this.loop = loop;
		this.onlyProcessNewRecordings = onlyProcessNewRecordings;
		if (currentPoller != null) {
			currentPoller.stopPolling();

			// Wait for current poller to stop
			while (currentPoller != null) {
				try {
					Console.writeToDebugConsole("Waiting for LoggedDataPoller to become available. Previous session still in use.");
					Thread.sleep(500);
				} catch (InterruptedException e) {}				
			}
		}
		currentPoller = this;
		this.recordEventDispatcher = new RecordEventDispatcher(dispatchToUI);
		if(recordEventListener != null) {
			recordEventDispatcher.addRecordEventListener(recordEventListener);
		}
		this.recordEventListener = recordEventListener;
		// processMonitorData copies logged data into this folder and then reads it back for
		// conversion.
		importPath = Activator.getInstallDirectory() + "loggedData";
	}

	/**
	 * True only when the found and configured lists have the same size and every configured id was
	 * found. For example, configured [4, 9] matches found [9, 4], but found [4, 9, 12] does not; a
	 * null or empty found list never matches.
	 */
	private boolean configuredMonitorsDocked() {
		if (foundMonitorCaseIds == null || foundMonitorCaseIds.isEmpty())
			return false;

		return foundMonitorCaseIds.size() == configuredCaseIds.size() ? foundMonitorCaseIds.containsAll(configuredCaseIds) : false;
	}

	/**
	 * Builds one merged FileConversion over the group, bounded by the common sync range, and runs
	 * it in a user-visible Eclipse job so the poll thread is not blocked. The local returnStatus
	 * is shared between ConvertRawDataProgress and the job's done listener, which reads the
	 * exported list from it.
	 */
	private void convertData(final List<ApdmFile> files) {
		ReturnStatus returnStatus = new ReturnStatus();
		try {
			boolean mergeData = true; // Always export merged.
			boolean includeMonitorId = false;
			boolean includeMonitorLabel = false;
			// Must run before startSync and endSync are read below.
			setFirstAndLastSyncVal(files);
			// Create the file conversion
			FileConversion fileConversion = new FileConversion();
			fileConversion.setSourceFiles(files);
			fileConversion.setFileName(fileName == null ? "" : fileName);
			fileConversion.setIncludeCaseID(includeMonitorId);
			fileConversion.setIncludeLabel(includeMonitorLabel);
			fileConversion.setStartSync(startSync);
			fileConversion.setEndSync(endSync);
			fileConversion.setMergeData(mergeData);
			fileConversion.setFileFormat(ApdmFileImportUtil.getFileFormat(files));

			List<FileConversion> fileConversions = new ArrayList<FileConversion>();
			fileConversions.add(fileConversion);

			final ConvertRawDataProgress importProgress = new ConvertRawDataProgress(returnStatus, shell, fileConversions, savePath);
			// Declining to overwrite existing files marks returnStatus failed; nothing is converted.
			if (returnStatus.failure()) {
				return;
			}
			// Both interruption and invocation failures map to a cancel status, which the done
			// listener reports as a conversion error.
			Job job = new Job("Convert data files") {
				protected IStatus run(IProgressMonitor monitor) {
					try {
						importProgress.run(monitor);
					} catch (InvocationTargetException e) {
						return Status.CANCEL_STATUS;
					} catch (InterruptedException e) {
						return Status.CANCEL_STATUS;
					}
					return Status.OK_STATUS;
				}
			};
			job.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					// ConvertRawDataProgress leaves the list of converted file conversions here; it
					// is empty when the conversion failed.
					List<FileConversion> exportedFileConversions = (List<FileConversion>) returnStatus.getReturnObject();
					if(event.getResult().isOK() && !exportedFileConversions.isEmpty()) {
						// Source files get a .converted suffix only after a successful export,
						// overwriting any existing file of that name.
						renameConvertedFiles(files);
						// Only the first exported path is reported.
						recordEventDispatcher.dispatchRecordEvent(new RecordStatusEvent(this,RecordEvent.RecordEventType.DONE_FILE_CONVERSION,new File(exportedFileConversions.get(0).getConvertedFilePath())));
					} else {
						recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(this, "Error encountered while converting logged data.", MessageLevel.ERROR));						
					}
				}
			});
			job.setUser(true);
			job.schedule();
		} catch (Exception e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
		}
	}

	/**
	 * Sorts the list in place by start date, takes the latest recording and collects every earlier
	 * file whose duration overlaps it. For example, with A, B and C sorted by start and C latest,
	 * if only A overlaps C the result is [A, C].
	 */
	private List<ApdmFile> findOverlappingForLastRecording(List<ApdmFile> apdmFiles) throws APDMException {
		ApdmFile af = apdmFiles.get(0);
		Collections.sort(apdmFiles, af.new byStartDate(af));
		List<ApdmFile> ret = new ArrayList<ApdmFile>();
		if (apdmFiles.isEmpty()) {
			return ret;
		}
		ApdmFile curFile = apdmFiles.get(apdmFiles.size() - 1);
		// Inserting before the latest recording keeps the result in start-date order, with the
		// latest recording last.
		ret.add(0, curFile);
		for (int i = 0; i < apdmFiles.size() - 1; i++) {
			ApdmFile it = apdmFiles.get(i);
			if (curFile.durationOverlaps(it)) {
				ret.add(ret.size() - 1, it);
			}
		}
		return ret;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Drops the final character of both properties before parsing, then pairs the i-th id with the
	 * i-th label. For example, ids 3 and 7 with labels L and R give "[3 - L, 7 - R]"; an empty id
	 * property gives "[]".
	 */
	private String getFormattedConfiguredMonitorString() {
		String monitorIdString = PropertyManager.getInstance().getPropertyValue("configured_monitor_ids");
		if (monitorIdString.isEmpty()) return "[]";		
		monitorIdString = monitorIdString.substring(0, monitorIdString.length() - 1);
		ArrayList<Integer> monitorIds = ApdmFile.getCaseIdNumbers(monitorIdString);
		String monitorLabelString = PropertyManager.getInstance().getPropertyValue("configured_monitor_labels");
		monitorLabelString = monitorLabelString.substring(0, monitorLabelString.length() - 1);
		String[] labelStrings = monitorLabelString.split(",");
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < labelStrings.length; i++)
			labels.add(labelStrings[i]);
		String configuredMonitorString = "[";
		for (int i = 0; i < monitorIds.size(); i++) {
			configuredMonitorString += String.valueOf(monitorIds.get(i)) + " - " + labels.get(i);
			if (i < monitorIds.size() - 1) {
				configuredMonitorString += ", ";
			} else {
				configuredMonitorString += "]";
			}
		}
		return configuredMonitorString;
	}

	/**
	 * Requires as many files as there are configured ids, and each file's case id must be among
	 * the configured ids; order does not matter.
	 */
	private boolean matchesCurrentConfiguration(List<ApdmFile> apdmFiles) {
		if (apdmFiles.size() != configuredCaseIds.size())
			return false;

		for (ApdmFile apdmFile : apdmFiles) {
			if (!configuredCaseIds.contains(apdmFile.getCaseIdNumber()))
				return false;
		}

		return true;
	}

	/**
	 * Copies logged data from the docked sensors and converts the last recording
	 */
	private void processMonitorData() {
		// Copy results land in the shared returnStatus field, which run checks afterwards to
		// decide whether to report success; DONE_FILE_IMPORT is sent whatever the outcome.
		ImportUtil.checkForDataToCopy(returnStatus, importPath, null);
		recordEventDispatcher.dispatchRecordEvent(new RecordEvent(LoggedDataPoller.this, RecordEvent.RecordEventType.DONE_FILE_IMPORT));
		List<ApdmFile> apdmFilesAvailableForImport = null;
		List<ApdmFile> overlappingImportGroup = null;
		try {
			File importFolder = new File(importPath);
			boolean renameOnError = false;
			// Lists the copied files without renaming bad ones, passing minImportFileSize as the
			// size threshold.
			apdmFilesAvailableForImport = ApdmFileUtil.getApdmFilesFromFolder(importFolder, renameOnError, null, this.minImportFileSize);
			if (apdmFilesAvailableForImport.isEmpty()) {
				recordEventDispatcher.dispatchRecordEvent(new RecordEvent(LoggedDataPoller.this, RecordEvent.RecordEventType.FILE_ERROR));
				recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "No files available for import.",
						MessageLevel.ERROR));
				return;
			} else {
				// Only the latest recording and the files that overlap it are considered; older
				// separate recordings are not converted in this pass.
				overlappingImportGroup = findOverlappingForLastRecording(apdmFilesAvailableForImport);
				if (overlappingImportGroup.isEmpty() || !validateImportGroup(overlappingImportGroup)) {
					recordEventDispatcher.dispatchRecordEvent(new RecordEvent(LoggedDataPoller.this, RecordEvent.RecordEventType.FILE_ERROR));
					recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "No valid recordings found to convert.",
							MessageLevel.ERROR));
				} else {
					// The conversion is scheduled as a job, so this returns before any files are
					// written.
					convertData(overlappingImportGroup);
				}

				// syncExec runs the navigator refresh on the SWT UI thread and blocks this poll
				// thread until it finishes; it runs whether or not a valid group was found.
				shell.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						ViewUtil.refreshNavigator();
					}
				});
			}
		} catch (APDMException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
		}
	}

	/**
	 * Re-runs the dock scan with its own status so the poll's returnStatus is left alone. Only on
	 * success is the cycle armed; after that, undocking every sensor starts a recording.
	 */
	private void readyToRecord() {
		recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "Configured sensors are docked: " + foundMonitorCaseIds + "."));
		ReturnStatus status = new ReturnStatus();
		ScanDocksForMonitorsProgress.work(status, null, ScanDocksForMonitorsProgress.MonitorPowerMode.ON, waitForVolumeMount, false);
		if (status.failure()) {
			recordEventDispatcher.dispatchRecordEvent(new RecordErrorEvent(LoggedDataPoller.this, RecordEvent.RecordEventType.MONITOR_ERROR));
			recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "Error encountered setting current date to the docked sensors.",
					MessageLevel.ERROR));
		} else {
			recordEventDispatcher.dispatchRecordEvent(new RecordEvent(LoggedDataPoller.this, RecordEvent.RecordEventType.READY_TO_RECORD));
			recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "Undock your sensors to start recording: "
					+ getFormattedConfiguredMonitorString() + ".", MessageLevel.INFO));
			configuredMonitorsDockedAtLeastOnce = true;
		}
	}

	private void renameConvertedFiles(List<ApdmFile> apdmFiles) {
		boolean overwriteIfExists = true;
		for (ApdmFile apdmFile : apdmFiles) {
			FileUtil.renameFile(apdmFile,  apdmFile.getName() + ".converted", overwriteIfExists); 
		}
	}

	/**
	 * Each pass clears the status, rejects streaming modes, scans the docks and then acts on the
	 * phase. The waiting phase arms once the configured set is docked, and recording starts on the
	 * first poll that sees zero sensors after a poll that saw some. Processing fires when the
	 * configured set is docked again while recording. Every pass, including those that end in
	 * continue or return, finishes with a pollingInterval sleep in the inner finally.
	 */
	@Override
	public void run() {
		int nDockedMonitors = 0;
		boolean currentlyRecording = false;

		recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "Starting to poll for docked sensors."));		
		// Configured ids are read once here and re-read during the waiting phase, so configuration
		// changes made while waiting are picked up.
		String monitorIdString = PropertyManager.getInstance().getPropertyValue("configured_monitor_ids");
		if (!monitorIdString.isEmpty()) {
			monitorIdString = monitorIdString.substring(0, monitorIdString.length() - 1);
			configuredCaseIds = ApdmFileUtil.getCaseIdNumbers(monitorIdString);
		} else {
			configuredCaseIds = new ArrayList<Integer>();
		}
		try {
			while (pollForData) {
				try {
					returnStatus.clear();
					String currentMode = PropertyManager.getInstance().getPropertyValue("recording_mode");
					if (currentMode.equals("Rapid Synchronized Streaming") || currentMode.equals("Synchronized Streaming")) {
						recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "System configured for wireless streaming. Please reconfigure using a logging mode.",
								MessageLevel.ERROR));
						// continue still passes through the finally sleep, so this message repeats
						// once per interval until the mode changes.
						continue;
					}

					ScanDocksForMonitorsProgress.work(returnStatus, null, ScanDocksForMonitorsProgress.MonitorPowerMode.ON, waitForVolumeMount, false);

					// A stop requested during the scan ends the loop before any state changes; the
					// inner and outer finally blocks still sleep and clear currentPoller.
					if (!pollForData) {
						return;
					}
					if (!returnStatus.success()) {
						recordEventDispatcher.dispatchRecordEvent(new RecordErrorEvent(LoggedDataPoller.this, RecordEvent.RecordEventType.DOCK_ERROR));
						recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this,
								"Error encountered polling for docked sensors. Please undock and redock your sensors.", MessageLevel.ERROR));
						// This sleep plus the one in finally means a failed scan waits two
						// intervals, 10 seconds by default, before the next try.
						Thread.sleep(pollingInterval);
						continue;
					}
					
					foundMonitorCaseIds = (ArrayList<Integer>) returnStatus.getReturnObject();

					// A null list from the scan is treated as no sensors docked.
					nDockedMonitors = foundMonitorCaseIds == null ? 0 : foundMonitorCaseIds.size();

					if (!configuredMonitorsDockedAtLeastOnce) {
						if (!configuredMonitorsDocked()) {
							// handle when configuration is changed while
							// configured monitors are docked
							monitorIdString = PropertyManager.getInstance().getPropertyValue("configured_monitor_ids");
							configuredCaseIds = monitorIdString.isEmpty() ? new ArrayList<Integer>()
									: ApdmFileUtil.getCaseIdNumbers(monitorIdString.substring(0, monitorIdString.length() - 1));
							if (configuredCaseIds.size() == 0) {
								recordEventDispatcher.dispatchRecordEvent(new RecordErrorEvent(LoggedDataPoller.this, RecordEvent.RecordEventType.CONFIGURATION_ERROR));
								recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this,
										"No sensors are configured. Press the " + "\"Configure\" button to begin.", MessageLevel.WARNING));
							} else if (nDockedMonitors == 0) {
								recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "Start by docking your configured sensors "
										+ " " + configuredCaseIds + ".", MessageLevel.WARNING));
							} else if (sameAsLastTime()) {
								recordEventDispatcher.dispatchRecordEvent(new RecordErrorEvent(LoggedDataPoller.this, RecordEvent.RecordEventType.CONFIGURATION_ERROR));
								recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "Found sensors " + foundMonitorCaseIds
										+ ", but sensors " + configuredCaseIds
										+ " are configured. Dock the configured sensors or configure a different set of sensors.", MessageLevel.WARNING));
							}							
						} else {
							readyToRecord();
						}
					}
					// For example, if the previous poll saw [4, 9] and this poll sees [], the sets
					// differ and recording starts once; on the next poll [] equals [], so it is
					// not started again.
					if (nDockedMonitors == 0 && configuredMonitorsDockedAtLeastOnce && !sameAsLastTime()) {
						startRecording();
						currentlyRecording = true;
						recordEventDispatcher.dispatchRecordEvent(new RecordEvent(LoggedDataPoller.this, RecordEvent.RecordEventType.START_RECORDING));
						recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this,
								"Sensors all undocked and recording. When you are done recording, dock your sensors.", MessageLevel.INFO));
					}

					// After the redock both flags reset, so the next cycle must re-arm before
					// another undock counts.
					if (currentlyRecording && configuredMonitorsDocked()) {
						recordEventDispatcher.dispatchRecordEvent(new RecordEvent(LoggedDataPoller.this, RecordEvent.RecordEventType.MONITORS_DOCKED));
						recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "Configured monitors are docked."));
						currentlyRecording = false;
						configuredMonitorsDockedAtLeastOnce = false;
						Thread.sleep(2000);
						recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "Starting check for data to copy."));
						processMonitorData();
						recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "Done checking for data to copy."));						
						// returnStatus here reflects the copy done in processMonitorData. On
						// failure currentlyRecording is set back, so the next poll re-arms and
						// retries the copy while the sensors stay docked; continue skips updating
						// lastFoundMonitorCaseIds.
						if (!returnStatus.success()) {
							recordEventDispatcher.dispatchRecordEvent(new RecordErrorEvent(LoggedDataPoller.this, RecordEvent.RecordEventType.MONITOR_ERROR));
							recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this,
									"Error encountered checking for logged data to copied from docked sensors.", MessageLevel.ERROR));
							LoggingUtil.logError("Error encountered checking for logged data to copied from docked sensors.");
							currentlyRecording = true;
							continue;
						}
						recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "Data successfully copied.", MessageLevel.INFO));
						// With loop set, readyToRecord re-arms at once, so the next full undock
						// starts a new recording.
						if (!loop)
							return;
						else
							readyToRecord();
					}
					// Snapshot that sameAsLastTime compares against on the next poll.
					lastFoundMonitorCaseIds = new ArrayList<Integer>(foundMonitorCaseIds);
				} catch (Exception e) {
					recordEventDispatcher.dispatchRecordEvent(new RecordErrorEvent(LoggedDataPoller.this, RecordEvent.RecordEventType.MONITOR_ERROR));
					recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(LoggedDataPoller.this, "Error encountered polling for logged data.",
							MessageLevel.ERROR));
					LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
				} finally {
					Thread.sleep(pollingInterval);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Runs however the loop ends, detaching the listener and freeing currentPoller so that
			// a waiting constructor can proceed.
			recordEventDispatcher.removeRecordEventListener(recordEventListener);
			currentPoller = null;
		}
	}

	/**
	 * Compares with the previous poll by size and membership; two empty lists count as the same,
	 * and a null current list never does.
	 */
	private boolean sameAsLastTime() {
		if (foundMonitorCaseIds == null)
			return false;
		return foundMonitorCaseIds.size() == lastFoundMonitorCaseIds.size() ? foundMonitorCaseIds.containsAll(lastFoundMonitorCaseIds) : false;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Asks the native library for the first and last samples common to all files, first with
	 * useSyncLoc 1 and then with 0; the one-element arrays receive the results. If both calls
	 * fail, a fixed range starting at 0 is used instead.
	 */
	private void setFirstAndLastSyncVal(List<ApdmFile> apdmFiles) {
		 
		final int nFiles = apdmFiles.size();
		BigInteger[] firstSample = new BigInteger[1];
		BigInteger[] lastSample = new BigInteger[1];
		String[] filesIn = new String[nFiles];
		for (int i  =0; i < nFiles; i++) {
			ApdmFile file = apdmFiles.get(i);
			filesIn[i] = file.getAbsolutePath();
		}
		int useSyncLoc = 1;
		int result = apdm_.apdm_find_first_and_last_common_samples(filesIn, nFiles, firstSample, lastSample, useSyncLoc);
		if (result != 0) {
			useSyncLoc = 0;
			result = apdm_.apdm_find_first_and_last_common_samples(filesIn, nFiles, firstSample, lastSample, useSyncLoc);
			if (result != 0) {
				// If we get here there was some problem. We will assume that the full
				// range will be ok.
				startSync = new BigInteger("0");
				endSync = new BigInteger("83200000000000");
				return;
			}
		}
		startSync = firstSample[0];
		endSync = lastSample[0];
	}

	public void setRecordStartDate(Date date) {
		this.recordStartDate = date;
	}

	/**
	 * This reads as recordStartDate == null || (onlyProcessNewRecordings && start <
	 * recordStartDate). A missing recording start date always rejects the group, and the time
	 * check applies only when onlyProcessNewRecordings is set. Only the first file's start date is
	 * checked, which after sorting is the earliest in the group.
	 */
	private boolean startDateIsValid(List<ApdmFile> apdmFiles) {
		Date groupStartDate = apdmFiles.get(0).getStartDate();

		if (recordStartDate == null || onlyProcessNewRecordings && !(groupStartDate.getTime() >= recordStartDate.getTime())) {			
			return false;
		}

		return true;
	}

	/**
	 * Backdates the start by two polling intervals: an undock detected at time t gives t − 10 s
	 * with the default interval. This lets a recording that began before the undock was detected
	 * still pass startDateIsValid.
	 */
	private void startRecording() {
		Date startRecordDate = new Date();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startRecordDate);
		calendar.add(Calendar.MILLISECOND, -2 * pollingInterval);
		startRecordDate = calendar.getTime();

		setRecordStartDate(startRecordDate);
	}

	/**
	 * Only sets the flag; the loop notices it at its next check and finishes after the current
	 * sleep, which is when currentPoller is cleared.
	 */
	public void stopPolling() {
		pollForData = false;
	}

	/**
	 * A group is converted only if it matches the configured sensors and passes the start-date
	 * check.
	 */
	private boolean validateImportGroup(List<ApdmFile> apdmFiles) {
		if (!matchesCurrentConfiguration(apdmFiles)) {
			return false;
		}
		if (!startDateIsValid(apdmFiles)) {
			return false;
		}
		return true;
	}
}
