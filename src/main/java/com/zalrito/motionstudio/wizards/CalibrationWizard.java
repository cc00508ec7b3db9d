/*
 * Runs a six-page wizard that recalibrates docked sensors of one calibration type. Pages call
 * checkForDockedMonitor, which scans the docks, checks the case IDs found against caseIds from an
 * earlier scan, and reports the outcome through foundMonitors and a message shown on every page.
 * configureForCalibration writes calibration settings to the sensors and saves the settings they
 * replace; configureAfterCalibration writes those saved values back, so it depends on the first
 * call. startTimer runs a background thread that updates the page-4 elapsed-time field once a
 * second until stopTimer is called or 1000 seconds pass.
 */
package com.zalrito.motionstudio.wizards;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.dialogs.MonitorCalibrationProgressDialog;
import com.zalrito.motionstudio.models.ApdmFileUtil;
import com.zalrito.motionstudio.progress.ConfigureForRecalibration;
import com.zalrito.motionstudio.progress.GetMonitorInfoListProgress;
import com.zalrito.motionstudio.progress.ScanDocksForMonitorsProgress;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.swig.apdm_monitor_decimation_rate_t;
import com.zalrito.swig.apdm_monitor_output_select_rate_t;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CalibrationWizard extends Wizard {

	public enum CalibrationType {
		ACCELEROMETER,
		GYROSCOPE,
		MAGNETOMETER;
	}

	/**
	 * The sensors the current step expects, by case ID. A scan with storeCaseIds set replaces this
	 * list, and later matching scans check against it.
	 */
	ArrayList<String> caseIds = new ArrayList<String>();
	ArrayList<Long> moduleIds = new ArrayList<Long>();
	String monitorStatus = "";

	/**
	 * Finish is enabled only when this field is true; it starts false.
	 */
	boolean canFinish = false;
	int numMonitorsAttached = 0;
	boolean foundMonitors = false;
	/**
	 * Written by the UI thread and by the timer callback, and read by the timer thread's loop
	 * condition.
	 */
	boolean runTimer = true;
	/**
	 * Chooses which undock rules checkForDockedMonitor applies when it is not matching case IDs.
	 */
	boolean oneMonitorAtATime = true;

	/**
	 * The sensors' settings from before calibration, filled from the status result in
	 * configureForCalibration and written back by configureAfterCalibration.
	 */
	long originalEnableWireless;
	long originalEnableMagnetometer;
	long originalEnableGyro;
	long originalAlwaysOff;
	long originalEnableSD;
	long originalOutputSelect;
	long originalDecimationSelect;

	long configEnableWireless = 0;
	long configEnableMagnetometer = 1;
	long configEnableGyro = 1;
	long configAlwaysOff = 0;
	long configEnableSD = 1;
	/**
	 * V1 hardware takes the enum's value for the output rate and other hardware takes a plain 128;
	 * configureForCalibration chooses between them.
	 */
	long configOutputSelect_v1 = apdm_monitor_output_select_rate_t.APDM_OUTPUT_SELECT_RATE_128.swigValue();
	long configOutputSelect_v2 = 128;
	long configDecimationSelect = apdm_monitor_decimation_rate_t.APDM_DECIMATE_5x2.swigValue();

	CalibrationType calibrationType;

	/**
	 * Page 1 reads this once when its controls are created.
	 */
	String introText = "";
	String instructionText = "";

	public CalibrationWizard(CalibrationType calibrationType) {
		this.calibrationType = calibrationType;
		setDefaultPageImageDescriptor(Activator.getImageDescriptor("icons/calibrate_48x48.png"));
	}

	/**
	 * The order of these calls sets the order of the pages. Each page puts the type's name in its
	 * title.
	 */
	public void addPages() {
		addPage(new CalibrationWizardPage1(calibrationType.name()));
		addPage(new CalibrationWizardPage2(calibrationType.name()));
		addPage(new CalibrationWizardPage3(calibrationType.name()));
		addPage(new CalibrationWizardPage4(calibrationType.name()));
		addPage(new CalibrationWizardPage5(calibrationType.name()));
		addPage(new CalibrationWizardPage6(calibrationType.name()));
	}

	public boolean canFinish() {
		return canFinish;
	}

	/**
	 * Runs the dock scan and then the info query in two progress dialogs that share one status. If
	 * either fails, it shows an error dialog and returns the failed status. Otherwise the returned
	 * status stays successful, and the outcome goes into foundMonitors and the page messages.
	 */
	public ReturnStatus checkForDockedMonitor(boolean matchCaseIds, boolean storeCaseIds, boolean shouldBeUndocked) {
		Shell activeShell = this.getShell();
		ReturnStatus returnStatus = new ReturnStatus();
		try {
			new ProgressMonitorDialog(activeShell).run(true, false, new ScanDocksForMonitorsProgress(returnStatus));
		} catch (Exception e) {
			returnStatus.setFailure("Error encountered while checking the status of docked sensors.\nTry resetting the docking stations.");
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e); //$NON-NLS-1$
		}
		if (!returnStatus.success()) {
			MessageDialog.openError(activeShell, "Hardware detection error", returnStatus.getMessage());
			return returnStatus;
		}

		try {
			new ProgressMonitorDialog(activeShell).run(true, false, new GetMonitorInfoListProgress(returnStatus));
		} catch (Exception e) {
			returnStatus.setFailure("Error encountered while checking the status of docked sensors.\nTry resetting the docking stations.");
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e); //$NON-NLS-1$
		}

		if (!returnStatus.success()) {
			MessageDialog.openError(activeShell, "Error querying hardware", returnStatus.getMessage());
			return returnStatus;
		}

		// The query's result is an array; index 0 holds the module IDs and index 2 holds the case
		// IDs.
		Object[] returnObject = (Object[]) returnStatus.getReturnObject();

		ArrayList<Long> enumeratedModuleIds = (ArrayList<Long>) returnObject[0];
		ArrayList<String> enumeratedCaseIds = (ArrayList<String>) returnObject[2];

		numMonitorsAttached = enumeratedModuleIds.size();

		// In matching mode, every required ID must be among those found, and extra docked sensors
		// are allowed. For example, required [A, B] and found [B, A, C] counts as found. An empty
		// scan always fails, and an empty required list passes whenever any sensor is found.
		if (matchCaseIds) {
			if (enumeratedCaseIds.isEmpty()) {
				setBadConfigurationStatus(enumeratedCaseIds, shouldBeUndocked);
				foundMonitors = false;
				return returnStatus;
			}

			foundMonitors = true;
			for (String requiredCaseId : caseIds) {
				boolean foundMonitor = false;
				for (String enumeratedCaseId : enumeratedCaseIds) {
					if (enumeratedCaseId.equals(requiredCaseId)) {
						foundMonitor = true;
						break;
					}
				}
				if (!foundMonitor) {
					setBadConfigurationStatus(enumeratedCaseIds, shouldBeUndocked);
					foundMonitors = false;
					break;
				}
			}

			if (foundMonitors) {
				setGoodConfigurationStatus(enumeratedCaseIds);
			}
			return returnStatus;
		}

		// In non-matching mode the result starts as not found; the rules below set it true only
		// when the configuration is good.
		foundMonitors = false;
		// Every sensor came out when only one should have. For example, with 3 expected and 0
		// still docked, the message says 3 were undocked.
		if (oneMonitorAtATime && numMonitorsAttached == 0 && shouldBeUndocked && caseIds.size() > 1) {
			setErrorStatus("You should have undocked only 1 sensor, but "
					+ (caseIds.size() - numMonitorsAttached) + " were undocked.");
			return returnStatus;
		}
		// No sensor came out, because all the expected sensors are still docked.
		if (oneMonitorAtATime && numMonitorsAttached == caseIds.size() && shouldBeUndocked) {
			setErrorStatus("You should have undocked 1 sensor, but " + numMonitorsAttached + " of " + caseIds.size()
					+ " sensors are still docked.");
			return returnStatus;
		}
		if (numMonitorsAttached == 0 && !shouldBeUndocked) {
			setErrorStatus("No sensors were detected.");
			return returnStatus;
		}

		// When sensors are undocked all together, any sensor still docked is an error; every other
		// case counts as good.
		if (numMonitorsAttached > 0 && shouldBeUndocked && !oneMonitorAtATime) {
			setBadConfigurationStatus(enumeratedCaseIds, shouldBeUndocked);
		} else {
			setGoodConfigurationStatus(enumeratedCaseIds);
			foundMonitors = true;
		}

		if (storeCaseIds) {
			caseIds = enumeratedCaseIds;
			moduleIds = enumeratedModuleIds;
		}

		return returnStatus;
	}

	public void configureAfterCalibration(ReturnStatus status) {
		try {
			boolean useCalibration = true;
			// Passes true for useCalibration and the saved original values, which restores the
			// settings configureForCalibration replaced.
			new ProgressMonitorDialog(getShell()).run(true, false, new ConfigureForRecalibration(status,
					useCalibration,
					originalAlwaysOff,
					originalEnableWireless,
					originalEnableGyro,
					originalEnableMagnetometer,
					originalEnableSD,
					originalOutputSelect,
					originalDecimationSelect));
		} catch (Exception e) {
			status.setFailure("Error encountered while checking the status of docked sensors.\nTry resetting the docking stations.");
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e); //$NON-NLS-1$
		}
	}

	public void configureForCalibration(ReturnStatus status) {
		try {
			boolean useCalibration = false;
			long configOutputSelect = configOutputSelect_v2;
			// Any hardware state other than "V1" gets the plain rate value.
			if (Activator.getHardwareState().equals("V1")) {
				configOutputSelect = configOutputSelect_v1;
			}
			new ProgressMonitorDialog(getShell()).run(true, false, new ConfigureForRecalibration(status,
					useCalibration,
					configAlwaysOff,
					configEnableWireless,
					configEnableGyro,
					configEnableMagnetometer,
					configEnableSD,
					configOutputSelect,
					configDecimationSelect));
			// The task returns the replaced settings as seven longs, in the same order as its
			// constructor arguments. A failure here or in the dialog leaves the saved originals
			// unchanged and marks the status as failed.
			long[] returnValue = (long[]) status.getReturnObject();
			originalAlwaysOff = returnValue[0];
			originalEnableWireless = returnValue[1];
			originalEnableGyro = returnValue[2];
			originalEnableMagnetometer = returnValue[3];
			originalEnableSD = returnValue[4];
			originalOutputSelect = returnValue[5];
			originalDecimationSelect = returnValue[6];
		} catch (Exception e) {
			status.setFailure("Error encountered while checking the status of docked sensors.\nTry resetting the docking stations.");
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e); //$NON-NLS-1$
		}

	}

	/**
	 * Turns each entry into its case number and joins them: [5] gives "5", [12, 15] gives "12 and
	 * 15", and [3, 7, 9] gives "3, 7, and 9". For two entries the separator is a space, so "and "
	 * follows it directly; an empty list gives "".
	 */
	String formatCaseIdList(ArrayList<String> caseIds) {
		String formattedString = "";
		ArrayList<Integer> caseIdIntegers = new ArrayList<Integer>();
		for (String caseId : caseIds) {
			Integer caseIdInteger = ApdmFileUtil.getCaseIdNumber(caseId);
			caseIdIntegers.add(caseIdInteger);
		}

		for (int i = 0; i < caseIdIntegers.size(); i++) {
			if (i > 0) {
				if (caseIdIntegers.size() == 2) {
					formattedString += " ";
				} else {
					formattedString += ", ";
				}
				if (i == caseIdIntegers.size() - 1) {
					formattedString += "and ";
				}
			}
			formattedString += caseIdIntegers.get(i);
		}
		return formattedString;
	}

	@Override
	public boolean performFinish() {
		return true;
	}

	/***
	 * Process the calibration data
	 * 
	 * @param returnStatus
	 */

	protected void processCalibrationData(ReturnStatus returnStatus) {

		// get the shell for the active window
		Shell activeShell = this.getShell();

		MonitorCalibrationProgressDialog dialog = new MonitorCalibrationProgressDialog(activeShell, returnStatus,
				calibrationType);

		// run it!
		dialog.open();

	}

	private void setBadConfigurationStatus(ArrayList<String> enumeratedCaseIds, boolean shouldBeUndocked) {

		ArrayList<String> enumeratedCaseIdsFormatted = new ArrayList<String>();
		for (String caseId : enumeratedCaseIds) {
			enumeratedCaseIdsFormatted.add(ApdmFileUtil.getCaseIdNumber(caseId).toString());
		}
		// The numbers are sorted as strings, so "10" comes before "9".
		Collections.sort(enumeratedCaseIdsFormatted);

		ArrayList<String> requiredCaseIdsFormatted = new ArrayList<String>();
		for (String caseId : caseIds) {
			requiredCaseIdsFormatted.add(ApdmFileUtil.getCaseIdNumber(caseId).toString());
		}
		Collections.sort(requiredCaseIdsFormatted);
		// The undocked case is checked first, so it wins even when nothing was found.
		if (shouldBeUndocked) {
			setErrorStatus("All sensors should be undocked, but found sensor(s) "
					+ formatCaseIdList(enumeratedCaseIdsFormatted) + " instead.");
		} else if (enumeratedCaseIds.isEmpty()) {
			setErrorStatus("Was expecting to find sensor(s) " + formatCaseIdList(requiredCaseIdsFormatted)
					+ ", but found no docked sensor(s) instead.");
		} else {
			setErrorStatus("Was expecting to find sensor(s) " + formatCaseIdList(requiredCaseIdsFormatted)
					+ ", but found sensor(s) " + formatCaseIdList(enumeratedCaseIdsFormatted) + " instead.");
		}

	}

	public void setErrorStatus(String message) {
		setStatus(message, IMessageProvider.ERROR);
	}

	/**
	 * Finds the final page by its name, puts the error on every page and the details in that
	 * page's text, and returns the page so getNextPage can jump to it.
	 */
	public CalibrationWizardPage6 setFatalError(String statusMessage, String errorMessage) {
		CalibrationWizardPage6 page = (CalibrationWizardPage6) getPage("Calibration6");
		setErrorStatus(statusMessage);
		page.setText(errorMessage);
		return page;
	}

	private void setGoodConfigurationStatus(ArrayList<String> enumeratedCaseIds) {
		ArrayList<String> enumeratedCaseIdsFormatted = new ArrayList<String>();
		for (String caseId : enumeratedCaseIds) {
			enumeratedCaseIdsFormatted.add(ApdmFileUtil.getCaseIdNumber(caseId).toString());
		}
		Collections.sort(enumeratedCaseIdsFormatted);
		if (enumeratedCaseIds.size() == 1) {
			setInfoStatus("Sensor " + formatCaseIdList(enumeratedCaseIdsFormatted) + " detected");
		} else {
			setInfoStatus("Sensors " + formatCaseIdList(enumeratedCaseIdsFormatted) + " detected");
		}
	}

	public void setInfoStatus(String message) {
		setStatus(message, IMessageProvider.INFORMATION);
	}

	/*
	 * Set a message on all the wizard pages
	 */
	public void setStatus(String message, int statusType) {
		// Also keeps the last message in monitorStatus. The cast needs every added page to be a
		// WizardPage.
		monitorStatus = message;
		for (IWizardPage page : getPages()) {
			((WizardPage) page).setMessage(message, statusType);
		}
	}

	public void setWarningStatus(String message) {
		setStatus(message, IMessageProvider.WARNING);
	}

	/**
	 * SWT widgets may only be touched on the UI thread, so each tick posts the update with
	 * asyncExec while the background thread sleeps. The count is copied to a final local so the
	 * posted Runnable sees that tick's value.
	 */
	public void startTimer() {
		runTimer = true;
		final Display display = this.getShell().getDisplay();
		Thread calTimerThread = new Thread() {
			public void run() {
				try {
					int elapsedTime = 0;
					while (runTimer) {
						final int threadElapsedTime = elapsedTime;
						display.asyncExec(new Runnable() {

							@Override
							public void run() {
								CalibrationWizardPage4 page = (CalibrationWizardPage4) getPage("Calibration4");
								String newText = "Elapsed time: " + threadElapsedTime + " seconds";
								Text timer = page.timer;
								if (!timer.isDisposed()) {
									String oldText = timer.getText();
									if (!newText.equals(oldText)) {
										timer.setText(newText);
									}
								}
								// the page can be completed after 30 seconds
								if (threadElapsedTime == 30) {
									// From 30 seconds on, page 4 lets the user go on; the
									// container's buttons are refreshed to show it.
									page.pageComplete = true;
									if (getContainer() != null) {
										getContainer().updateButtons();
									}
								}
								// stop the timer after 1000 seconds
								if (threadElapsedTime >= 1000) {
									// Because the update runs asynchronously, the loop may tick
									// once more before it sees this flag.
									runTimer = false;
								}
							}
						});

						Thread.sleep(1000);
						elapsedTime++;
					}

				} catch (InterruptedException e) {
					// An interrupt ends the loop and is logged.
					LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
				}
			}
		};
		calTimerThread.start();
	}

	public void stopTimer() {
		runTimer = false;
	}
}
