/*
 * Shows one progress row per attached docking station while a calibration block is obtained for
 * each docked sensor and written to it. createDialogArea builds the rows, using the dock count
 * read in the constructor, and starts a background thread that runs updateMonitorCalibration. That
 * method starts one MonitorCalibrationUpdateThread per dock, one at a time unless parallelize is
 * set, waits for them, folds their failures into the caller's ReturnStatus and then enables OK.
 * With a SystemConfig the block is copied from stored device status; without one, the newest
 * recording on the sensor's mounted volume is converted to HDF5 and recalibrated. Workers change
 * widgets only through Display exec calls.
 */
package com.zalrito.motionstudio.dialogs;

import com.zalrito.APDMException;
import com.zalrito.Device;
import com.zalrito.DockingStation;
import com.zalrito.FirmwareUpdateEvent;
import com.zalrito.FirmwareUpdateListener;
import com.zalrito.common.jvm.util.ApdmFile;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.common.jvm.util.StringUtil;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.DoubleArray_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.UCharArray_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.apdm_;
import com.zalrito.motionstudio.models.ApdmFileUtil;
import com.zalrito.motionstudio.models.SystemConfig;
import com.zalrito.motionstudio.progress.ImportProgressListener;
import com.zalrito.motionstudio.progress.ImportRawDataProgressMonitor;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.ImageUtil;
import com.zalrito.motionstudio.util.LocaleUtil;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.wizards.CalibrationWizard.CalibrationType;
import com.zalrito.swig.APDM_Status;
import com.zalrito.swig.DoubleArray;
import com.zalrito.swig.UCharArray;
import com.zalrito.swig.apdm_device_status_t;
import com.zalrito.swig.apdm_progress_t;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the progress of updating monitor calibrations
 */
public class MonitorCalibrationProgressDialog extends TitleAreaDialog {

	/**
	 * Count of attached docking stations, read once in a constructor; it stays 0 if that query
	 * throws, and then no rows or workers are created.
	 */
	int nDocks;

	/**
	 * Headline shown when a worker catches an unexpected exception, with the stack trace as its
	 * detail.
	 */
	String defaultCalibrationErrorMessage = "Error encountered while updating sensor calibration. Please try again.";

	/**
	 * Stays disabled until updateMonitorCalibration has joined every worker.
	 */
	Button okButton;

	/**
	 * These five lists are filled together in createDialogArea, one entry per dock, so index i in
	 * each belongs to dock i; updateMonitorCalibration hands entry iDock of every list to that
	 * dock's worker.
	 */
	final List<ProgressBar> progressBars = new ArrayList<ProgressBar>();
	final List<Label> progressLabels = new ArrayList<Label>();
	final List<Label> icons = new ArrayList<Label>();
	final List<StringHolder> details = new ArrayList<StringHolder>();
	final List<Button> detailButtons = new ArrayList<Button>();

	final CalibrationType calibrationType;

	/**
	 * Length of every calibration block in bytes: the native buffer in recalibrate, the copy from
	 * stored device status, and each calData array.
	 */
	final int calBlockSize = 2048;

	final SystemConfig systemConfig;

	/**
	 * Case IDs whose stored calibration should be written; null in manual mode, and read only when
	 * systemConfig is non-null.
	 */
	final List<String> monitorCaseIdsToUpdate;

	/**
	 * Caller's status; it is set to a failure listing each failed dock's message when any worker
	 * fails, and is left untouched when all succeed.
	 */
	final ReturnStatus returnStatus;

	/**
	 * While false, each dock's worker is joined before the next one starts, so docks are processed
	 * strictly in order.
	 */
	boolean parallelize = false;

	/**
	 * This constructor provided for automating updates.
	 */
	public MonitorCalibrationProgressDialog(Shell parentShell,
			ReturnStatus returnStatus, CalibrationType calibrationType,
			SystemConfig systemConfig,
			ArrayList<String> monitorCaseIdsToUpdate) {
		// A non-null systemConfig makes each worker copy the stored block instead of searching for
		// a recording.
		super(parentShell);

		this.returnStatus = returnStatus;
		this.calibrationType = calibrationType;
		this.systemConfig = systemConfig;
		this.monitorCaseIdsToUpdate = monitorCaseIdsToUpdate;

		try {
			nDocks = DockingStation_.getNumAttached();
		} catch (APDMException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
		}
	}

	/**
	 * This constructor provided for manual updates.
	 */
	public MonitorCalibrationProgressDialog(Shell parentShell,
			ReturnStatus returnStatus, CalibrationType calibrationType) {
		// Null systemConfig and case-ID list make each worker look for a calibration recording on
		// the sensor's mounted volume.
		super(parentShell);

		this.returnStatus = returnStatus;
		this.calibrationType = calibrationType;

		this.systemConfig = null;
		this.monitorCaseIdsToUpdate = null;

		try {
			nDocks = DockingStation_.getNumAttached();
		} catch (APDMException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
		}
	}

	@Override
	public void create() {
		// The dialog area is built inside super.create(), so the worker thread is already running
		// when the title and message are set.
		super.create();

		setTitleImage(ImageUtil.CALIBRATE_32);
		setTitle("Updating Sensor Calibration");
		setMessage("Updating sensor calibration. Do not interrupt until complete.",
				IMessageProvider.INFORMATION);
	}

	/**
	 * Creates the OK button.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setLayout(new GridLayout(2, false));
		GridData gridData = new GridData(GridData.END, SWT.FILL, true, false);
		parent.setLayoutData(gridData);

		okButton = createButton(parent, IDialogConstants.OK_ID,
				"OK", true);
		// Enabled by the asyncExec at the end of updateMonitorCalibration.
		okButton.setEnabled(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout());
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mainComposite.setLayoutData(gridData);

		final ScrolledComposite scrolledComposite = new ScrolledComposite(
				mainComposite, SWT.V_SCROLL | SWT.BORDER);
		scrolledComposite.setLayout(new GridLayout(1, false));
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		scrolledComposite.setLayoutData(gridData);
		// With more than six docks the scrolled area gets a fixed 400-pixel height and scrolls;
		// with fewer, it takes the content's natural height.
		if (nDocks > 6) {
			gridData.heightHint = 400;
		}

		final Composite composite = new Composite(scrolledComposite, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gridData);

		for (int i = 0; i < nDocks; i++) {
			Group dockGroup = new Group(composite, SWT.SHADOW_IN);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			dockGroup.setLayout(new GridLayout(3, false));
			dockGroup.setLayoutData(gridData);
			dockGroup.setText("Dock " + (i + 1));

			ProgressBar progressBar = new ProgressBar(dockGroup, SWT.SMOOTH);
			progressBar.setMaximum(100);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 3;
			progressBar.setLayoutData(gridData);
			progressBars.add(progressBar);

			Label icon = new Label(dockGroup, SWT.NONE);
			icon.setImage(ImageUtil.OPAL_16);
			icons.add(icon);

			Label label = new Label(dockGroup, SWT.NONE);
			gridData = new GridData(SWT.FILL, GridData.CENTER, true, false);
			label.setLayoutData(gridData);
			label.setText("Checking for docked sensor");
			progressLabels.add(label);

			// A mutable holder is needed because the listener below captures it as a final
			// variable, while the worker later fills in the text; the button then shows whatever
			// detail was set last.
			final StringHolder detail = new StringHolder();
			details.add(detail);

			Button detailButton = new Button(dockGroup, SWT.PUSH);
			detailButton.setText("Details>>");
			detailButton.setEnabled(false);

			// setup behavior for details button
			detailButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					MessageDialog.openInformation(getShell(), "Error", detail.string);
				}
			});
			detailButtons.add(detailButton);
		}

		// ScrolledComposite does not size its content, so the content is sized here at a 600-pixel
		// width; without setSize it would have zero size and show nothing.
		Point preferredSize = composite.computeSize(600, SWT.DEFAULT);
		composite.setSize(preferredSize);
		scrolledComposite.setContent(composite);

		// setup the thread which runs the calibration updates
		new Thread() {
			@Override
			public void run() {
				updateMonitorCalibration(calibrationType);
			}
		}.start();

		// Returns the parent rather than mainComposite.
		return parent;
	}

	/**
	 * Synchronized on the dialog, so even parallel workers run only one native import at a time.
	 * The progress monitor polls the shared apdm_progress_t and reports to the listener (the
	 * worker's setImportProgress) while apdm_process_raw blocks; the raw native status code is
	 * returned for convertFile to compare with APDM_OK.
	 */
	private synchronized int processCalibrationData(
			ImportProgressListener listener, String[] sourceFilePaths,
			String[] calibrationFilePaths, String destFilePath) {

		// Keep raw data, write HDF5 output without compression, and store SI units.
		boolean storeRaw = true;
		boolean formatHdf = true;
		boolean compress = false;

		boolean storeSiUnits = true;

		// 1-to-1 mapping between input file and output h5 file
		int nFilesPerImport = 1;

		apdm_progress_t progress = new apdm_progress_t();
		ImportRawDataProgressMonitor progressMonitor = new ImportRawDataProgressMonitor(
				listener, progress);

		// create a new thread which updates the progress element from the polling
		progressMonitor.start();

		char csvDelimiter = LocaleUtil.getLocaleListSeparator();

		// Blocks until the native conversion ends; done() is called only after it returns.
		int r = apdm_.apdm_process_raw(sourceFilePaths, calibrationFilePaths,
				nFilesPerImport, destFilePath, storeRaw, storeSiUnits,
				formatHdf, compress, csvDelimiter, progress);
		progressMonitor.done();
		return r;
	}

	/**
	 * Also synchronized on the dialog, so only one native recalibration runs at a time. The block
	 * type is chosen by calibrationType, and each known native status code is mapped to
	 * user-facing advice through thread.setError. It returns null on any nonzero code, otherwise a
	 * calBlockSize copy of the native block.
	 */
	private synchronized byte[] recalibrate(
			MonitorCalibrationUpdateThread thread, File calibrationFile, String caseId) {

		// Native output buffer filled by whichever recalibration call runs below.
		UCharArray calibration_block = UCharArray_.__newInstance(calBlockSize);
		if (calibrationType == CalibrationType.GYROSCOPE) {
			int r = apdm_.apdm_recalibrate_gyroscopes_from_h5(calibrationFile.getAbsolutePath(),
				calibration_block.cast());
			if (r != 0) {
				String statusMessage = "Error encountered processing calibration data for sensor "
						+ caseId;
				if (r == APDM_Status.APDM_RECALIBRATION_BAD_FIT.swigValue()) {
					thread
	.setError(
									statusMessage,
									"No recalibration could be found which provided a good fit for the collected calibration data.\n\nPerhaps the sensor was not sitting silently while collecting the calibration data.");
				} else if (r == APDM_Status.APDM_RECALIBRATION_INSUFFICIENT_DATA.swigValue()) {
					thread
	.setError(
									statusMessage,
									"There was not enough data collected to recalibrate the sensor's gyroscope.\n\nTry again and record for a longer duration than before.");
				} else if (r == APDM_Status.APDM_FILE_ERROR.swigValue()) {
					thread
	.setError(
									statusMessage,
									"A error was encountered reading the calibration file.\n\nTry again and contact support if the issue is not resolved.");
				} else {
					thread.setError(statusMessage, "Unexpected error encountered");
				}

				return null;
			}
		} else {
			double localFieldMagnitude = 0;
			// buffers for the magnetometer samples (3 axes x num_samples)
			DoubleArray uncalibrated_data = DoubleArray_.__newInstance(115200);
			DoubleArray calibrated_data = DoubleArray_.__newInstance(115200);
			// One-element array of 128 × 300 = 38400 samples; the two 115200-double buffers above
			// hold 3 axes of that count.
			int[] num_samples = {128 * 300};
			// calls into C to re-calibrate the magnetometer
			int r = apdm_.apdm_recalibrate_magnetometers_from_h5(calibrationFile
					.getAbsolutePath(), localFieldMagnitude, calibration_block.cast(),
					uncalibrated_data.cast(), calibrated_data.cast(), num_samples);

			// Same mapping as the gyroscope branch, with an extra case for too little movement,
			// which applies only to magnetometers.
			if (r != 0) {

				String statusMessage = "Error encountered processing calibration data for sensor "
						+ caseId;
				if (r == APDM_Status.APDM_RECALIBRATION_BAD_FIT.swigValue()) {
					thread
	.setError(
									statusMessage,
									"No recalibration could be found which provided a good fit for the collected calibration data.\n\nPerhaps the sensor was not rotated enough or the magnetic field was not constant in the region that you rotated your sensor around in.\n\nThis may be true near metal objects or other sources of magnetism.");
				} else if (r == APDM_Status.APDM_RECALIBRATION_INSUFFICIENT_DATA.swigValue()) {
					thread
	.setError(
									statusMessage,
									"There was insufficient data collected to recalibrate the sensor's magnetometer.\n\nTry again and make sure you capture a 3s stationary period right after undocking and another right before docking the sensor.");
				} else if (r == APDM_Status.APDM_RECALIBRATION_INSUFFICIENT_MOVEMENT.swigValue()) {
					thread
	.setError(
									statusMessage,
									"There was insufficient movement of the sensor to recalibrate the magnetometer. \n\nTry again and make sure you rotate the sensor through a wide variety of orientations.");
				} else if (r == APDM_Status.APDM_FILE_ERROR.swigValue()) {
					thread
	.setError(
									statusMessage,
									"A error was encountered reading the calibration file.\n\nTry again and contact support if the issue is not resolved.");
				} else {
					thread.setError(statusMessage, "Unexpected error encountered");
				}

				return null;
			}
		}

		// The narrowing cast keeps the low 8 bits, so native values 128–255 become negative Java
		// bytes with the same bit pattern.
		byte[] calData = new byte[calBlockSize];
		for (int j = 0; j < calBlockSize; j++) {
			calData[j] = (byte) calibration_block.getitem(j);
		}

		return calData;
	}

	/**
	 * This method is only to be called from the thread which runs the calibration update. It updates the user interface as
	 * necessary.
	 */
	public void updateMonitorCalibration(CalibrationType calibrationType) {

		// setup a thread for each dock
		ArrayList<Thread> workingThreads = new ArrayList<Thread>();
		// One status per worker, in dock order, examined only after every worker has been joined.
		ArrayList<ReturnStatus> returnStatuses = new ArrayList<ReturnStatus>();
		for (int iDock = 0; iDock < nDocks; iDock++) {
			ReturnStatus returnStatus = new ReturnStatus();
			returnStatuses.add(returnStatus);
			MonitorCalibrationUpdateThread thread = new MonitorCalibrationUpdateThread(
					returnStatus, iDock, progressBars.get(iDock),
					progressLabels.get(iDock), icons.get(iDock), details.get(iDock),
					detailButtons.get(iDock), calibrationType);
			workingThreads.add(thread);
			thread.start();

			// Sequential mode: join right away so the next dock's worker starts only after this
			// one ends; an interrupt is printed and the loop goes on.
			if (!parallelize) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// wait for things to complete
		if (parallelize) {
			// Parallel mode: every worker was started above, and here all of them are joined
			// before the results are read.
			for (Thread thread : workingThreads) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// check for any error to decide if failure.
		String errorDetail = "";
		boolean errorFound = false;
		// Each failed worker adds a bullet and a blank line; two failures "A" and "B" give "•
		// A\n\n• B\n\n".
		for (Iterator iterator = returnStatuses.iterator(); iterator.hasNext();) {
			ReturnStatus threadReturnStatus = (ReturnStatus) iterator.next();
			if (threadReturnStatus.failure()) {
				errorDetail += "\u2022" + " " + threadReturnStatus.getMessage() + "\n\n";
				errorFound = true;
			}
		}

		if (errorFound) {
			// Only failures change the caller's status; success leaves whatever it held before.
			returnStatus.setFailure(errorDetail);
		}

		// Posted to the UI thread because this method runs on a background thread; OK is enabled
		// whether or not a dock failed.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				okButton.setEnabled(true);
				okButton.setFocus();
			}
		});
	}

	/**
	 * Worker for one dock. It opens the docking station, waits for the sensor to forward data and
	 * answer pings, obtains calData from stored status or from a converted recording, and writes
	 * it with the routine that matches the hardware state and bootloader. It reports the outcome
	 * through setError, setInfo or setSuccess. As an import listener it fills 0–50% of the bar,
	 * and as a firmware listener it fills 50–100%.
	 */
	class MonitorCalibrationUpdateThread extends Thread implements
			FirmwareUpdateListener, ImportProgressListener {

		ReturnStatus returnStatus;

		int iDock;
		ProgressBar progressBar;
		Label label;
		Label icon;
		StringHolder detail;
		Button detailButton;
		CalibrationType calibrationType;
		/**
		 * Block to write to the sensor; null until one of the two modes in run obtains it.
		 */
		byte[] calData;

		MonitorCalibrationUpdateThread(ReturnStatus returnStatus, int iDock,
				ProgressBar progressBar, Label label, Label icon,
				StringHolder detail, Button detailButton, CalibrationType calibrationType) {
			this.returnStatus = returnStatus;
			this.iDock = iDock;
			this.progressBar = progressBar;
			this.label = label;
			this.icon = icon;
			this.detail = detail;
			this.detailButton = detailButton;
			this.calibrationType = calibrationType;
		}

		/**
		 * Rejects a recording whose case ID differs from the docked sensor's. Otherwise it
		 * converts the recording to <install dir>calibrate/calibration_data_<caseId>.h5 through
		 * processCalibrationData and returns that file. It returns null, after setError, on a
		 * mismatch, a non-OK status, a missing output file or any exception.
		 */
		protected synchronized File convertFile(ApdmFile sourceFile, String sensorCaseID) {	
			String destFolderPath = Activator.getInstallDirectory() + "calibrate";
			String caseID = sourceFile.getCaseIdString();

			if (!sensorCaseID.equals(caseID)) {
				setError("Sensor ID does not match calibration file ID",
						"Sensor Case ID: " + sensorCaseID + ", Calibration file ID: "
								+ caseID);
				return null;
			}

			File importFolder = new File(destFolderPath);
			if (!importFolder.isDirectory()) {
				importFolder.mkdirs();
			}

			String fileNameBase = "calibration_data_";

			File destFile = null;
			try {

				String[] sourceFilePaths = {sourceFile.getCanonicalPath()};

				// A single empty calibration path is passed; the import is a one-to-one conversion
				// of the one source file.
				String[] calibrationFilePaths = {""};
				destFile = new File(destFolderPath, fileNameBase
						+ sourceFile.getCaseIdString() + ".h5");
				String destFilePath = destFile.getPath();

				// remove destination file if it already exists
				if (destFile.isFile()) {
					destFile.delete();
				}

				int r = processCalibrationData(this, sourceFilePaths,
						calibrationFilePaths, destFilePath);
				if (r != APDM_Status.APDM_OK.swigValue()) {
					// The detail text is the enum name of the native status code.
					String statusString = APDM_Status.swigToEnum(r).toString();
					setError("Raw Data Import Error for Sensor " + caseID, statusString);
					return null;
				} else if (!destFile.isFile()) {
					setError("Raw Data Import Error for Sensor " + caseID,
							"Output file not generated: " + destFilePath);
					return null;
				}
			} catch (Exception e) {
				// With a null detail, the headline becomes the failure text collected for the
				// dialog.
				setError("Error encountered while converting calibration data for Sensor "
						+ caseID, null);
				LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
				return null;
			}
	
			return destFile;
		}

		/**
		 * Maps firmware progress onto the upper half of the bar: an overall progress of 0.4 gives
		 * 50 + 20 = 70.
		 */
		public void firmwareUpdateProgress(FirmwareUpdateEvent event) {
			int progress = (int) (50 + (event.getOverallProgress() * 50));
			String newStatus = event.getMessage();
			setProgress(progress, newStatus);
		}

		@Override
		public void run() {

			// If the open fails, the method returns before the try block, so the finally never
			// runs with ds still null.
			DockingStation ds = null;
			try {
				ds = DockingStation_.openByIndex(iDock);
			} catch (APDMException e1) {
				LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e1);
				setError("Cannot open the Docking Station",
						StringUtil.getStackTraceAsString(e1));
				return;
			}

			try {

				// An empty dock is reported as info, not as a failure.
				if (ds.isMonitorPresent()) {
					
					Device device = ds.getAttachedDevice();
					
					long startTime = System.currentTimeMillis();
					setStatus("Establishing communication with the docked sensor");
					// Polls forwarding once a second for up to 20 s, showing elapsed milliseconds;
					// if forwarding is still off after that, the dock fails.
					boolean monitorForwarding = ds.isMonitorDataForwardingEnabled();
					while (!monitorForwarding &&
							(System.currentTimeMillis() - startTime < 20000)) {
						monitorForwarding = ds.isMonitorDataForwardingEnabled();
						Thread.sleep(1000);
						setStatus("Waiting to connect to unresponsive sensor. " +
								"It may still be booting up. (" + (System.currentTimeMillis() - startTime) + " ms)");				
					}
					if (!monitorForwarding) {
						setError("Cannot establish communications with the sensor", null);
						return;						
					}
					
					startTime = System.currentTimeMillis();
					// A ping result of 1 or less counts as not booted: wait 6 s once, ping again,
					// and fail if it is still 1 or less.
					int ping_mode = device.cmd_ping();
					if (ping_mode <= 1) {
						setStatus("Waiting for unresponsive sensor to boot... " +
								"(" + (System.currentTimeMillis() - startTime) + " ms)");			
						Thread.sleep(6000);					
					}
					
					ping_mode = device.cmd_ping();
					if (ping_mode <= 1) {
						setError("Calibration error", "Sensor unresponsive. It may require a firmware update.");							
						return;												
					}
					
					String caseId = device.cmd_get_device_case_id();

					// Automated mode: only listed case IDs are written, and the block comes from
					// the stored status's gyroscope recalibration block whatever the
					// calibrationType.
					if (systemConfig != null) {
						
						if (monitorCaseIdsToUpdate.contains(caseId)) {
							
							apdm_device_status_t deviceStatus = 
								systemConfig.getDeviceStatusFromMonitorCaseId(caseId);
							
							assert deviceStatus != null;
							UCharArray calibration_block = UCharArray_.frompointer(deviceStatus.getGyro_recalibration_block());
							calData = new byte[calBlockSize];
							for (int j = 0; j < calBlockSize; j++) {
								calData[j] = (byte) calibration_block.getitem(j);
							}
						} else {
							// Sensors absent from the list are skipped with info, not counted as
							// failures.
							setInfo("Does not need recalibration", null);
							return;
						}
					} else {

						// wait up to 5000ms for volumes to be mounted
						setStatus("Finding mounted volume");
						// Polls every 500 ms for up to 5 s for a volume matching the case ID.
						startTime = System.currentTimeMillis();
						File matchingSourceDrive = ApdmFileUtil.getSourceDrive(caseId);
						boolean volumeFound = matchingSourceDrive != null;
						while (!volumeFound && (System.currentTimeMillis() < startTime + 5000)) {
							Console
									.writeToLogConsole("Waiting for volume to mount for sensor with case ID: "
											+ caseId);
							Thread.sleep(500);
							matchingSourceDrive = ApdmFileUtil.getSourceDrive(caseId);
							volumeFound = matchingSourceDrive != null;
						}
						// This only logs; the missing drive is reported as an error just below.
						if (!volumeFound) {
							LoggingUtil.logError("Volume didn't mount within a reasonable time for sensor "
									+ caseId);
						} else {
							Console.writeToLogConsole("Volume mounted for sensor with case ID: "
									+ caseId);
						}

						// find recalibration files
						if (matchingSourceDrive == null) {
							setError("Calibration error",
								"No mounted drive could be found that matches sensor "
									+ caseId);
							return;
						}

						setStatus("Looking for calibration recording");
						boolean renameOnError = true;
						List<ApdmFile> apdmFiles = ApdmFileUtil.getApdmFilesFromFolder(
								matchingSourceDrive, renameOnError, null);
						// No recordings on the volume fails this dock.
						if (apdmFiles.isEmpty()) {
							setError("Calibration error",
								"No calibration recording found at: "
										+ matchingSourceDrive.getAbsolutePath());
							return;
						}

						// find most recent file in case
						Collections.sort(apdmFiles, apdmFiles
								.get(0).new byStartDate());
						// After sorting with the file class's start-date comparator, the last
						// element is taken as the calibration recording.
						ApdmFile calibrationFile = apdmFiles.get(apdmFiles.size() - 1);

						// convert the recalibration file to h5
						File convertedFile = convertFile(calibrationFile, caseId);
						if (convertedFile == null) {
							// error already logged
							return;

						}

						// calculate the calibration
						setStatus("Calculating the new calibration");
						calData = recalibrate(this, convertedFile, caseId);
						if (calData == null) {
							// error already logged
							return;
						}
					}

					// check which hardware state it is.
					if (Activator.getHardwareState().equals("V1")) {
						// finally, program the device with the new data
						long bootloaderVersion = device.cmd_bootloader_version();
						if (bootloaderVersion == 1) {
							device.updateUserCalibrationV1(calData, this);
						} else if (bootloaderVersion == 2) {
							device.updateUserCalibrationV1_2(calData, this);
						} else {
							setError("Calibration error",
								"Firmware bootloader version " + bootloaderVersion
										+ " not supported for sensor " + caseId);
							return;
						}
					} else {
						device.updateUserCalibration_V2(calData);
					}

					// Reached only after the write call returns without an exception.
					setSuccess("Success", null);
					LoggingUtil.logInfo("Sensor " + caseId + " successfully recalibrated");

				} else {
					setInfo("No sensor detected", null);
				}

			} catch (Exception e) {
				LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
				setError(defaultCalibrationErrorMessage, StringUtil
						.getStackTraceAsString(e));
				return;
			} finally {
				try {
					ds.close();
				} catch (APDMException e) {
					LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
				}
			}			
		}

		/**
		 * Posted asynchronously: it sets the headline and icon, fills the bar to 100 whatever the
		 * outcome, and enables Details only when a detail is given.
		 */
		private void setComplete(final String warningString,
				final String resultDetail, final Image image) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					label.setText(warningString);
					progressBar.setSelection(100);
					icon.setImage(image);
					if (resultDetail != null) {
						detail.string = resultDetail;
						detailButton.setEnabled(true);
					}
				}
			});
		}

		private void setError(final String message, final String detail) {
			// The detail, not the headline message, is what updateMonitorCalibration later
			// collects into the dialog's overall failure text; without a detail the message is.
			returnStatus.setFailure(detail == null ? message : detail);

			// The red cross marks the row failed; the log gets the message plus the detail when
			// one exists.
			setComplete(message, detail, ImageUtil.CROSS_RED_16);
			if (detail == null) {
				LoggingUtil.logError(message);
			} else {
				LoggingUtil.logError(message + " " + detail);
			}
		}

		/**
		 * The native import reports 0–100 percent, which is halved into the lower half of the bar:
		 * 80 gives 40. A null status leaves the label unchanged.
		 */
		public void setImportProgress(double percentComplete, int nFilesToMerge,
				int iMergingFile) {
			// 0-to-50%
			int progress = (int) (percentComplete / 2);
			setProgress(progress, null);
		}

		private void setInfo(final String message, final String detail) {
			setComplete(message, detail, ImageUtil.INFO_16);
		}

		/**
		 * Non-blocking update; a null status changes only the bar.
		 */
		private void setProgress(final int progress, final String newStatus) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					progressBar.setSelection(progress);
					if (newStatus != null) {
						label.setText(newStatus);
					}
				}
			});
		}

		/**
		 * syncExec blocks the worker until the UI thread has set the label, which is why these
		 * workers must never run on the UI thread.
		 */
		private void setStatus(final String newStatus) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					label.setText(newStatus);
				}
			});
		}

		private void setSuccess(final String message, final String detail) {
			setComplete(message, detail, ImageUtil.CHECK_MARK_GREEN_16);
		}

		/**
		 * Orange warning icon, shown through the same completion path as the other outcomes.
		 */
		private void setWarning(final String message, final String detail) {
			setComplete(message, detail, ImageUtil.WARNING_ORANGE_16);
		}
	}

	/**
	 * Mutable text box shared by a worker, which writes it through setComplete on the UI thread,
	 * and a Details button listener, which reads it.
	 */
	class StringHolder {
		public String string;
	}
}
