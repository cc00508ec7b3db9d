/*
 * Checks the firmware on attached sensors and access points and drives reflashing them.
 * checkFirmware runs a check task in a progress dialog, reads its results from a shared
 * ReturnStatus, compares them with the versions taken from the firmware files bundled in the
 * common plugin, asks the user, and may start an update. Each update entry point builds a list of
 * files and goes through updateFirmware. That method first runs a preparation task that collects
 * device serial numbers, then opens the flashing dialog for those devices. The getDfu helpers
 * parse single lines of DFU tool output.
 */
package com.zalrito.motionstudio.util;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.dialogs.MessageDialogWithDetails;
import com.zalrito.motionstudio.dialogs.V2FirmwareProgressDialog;
import com.zalrito.motionstudio.progress.V2CheckFirmwareProgress;
import com.zalrito.motionstudio.progress.V2PrepareForFirmwareUpdateProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class V2FirmwareUtil {

	public final static String firmwareFolder = "/apdm_sdk/firmware/v2";

	/**
	 * Checks the system for firmware versions.
	 * 
	 * @param activeShell
	 *            the active shell
	 * @return true if the verson check completed successfully, otherwise false
	 */
	public static boolean checkFirmware(Shell activeShell) {
		// Declared outside the try so the parsing below can read what the check task stored in it.
		ReturnStatus returnStatus;
		try {
			returnStatus = new ReturnStatus();

			// check the system firmware versions
			new ProgressMonitorDialog(activeShell).run(true, false, new V2CheckFirmwareProgress(returnStatus));
			// A warning is tested before a failure; either one returns before the results array is
			// read.
			if (returnStatus.warning()) {
				MessageDialog.openWarning(activeShell, "Warning", returnStatus.getMessage());
				return false;
			} else if (returnStatus.failure()) {
				MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
				return false;
			}
		} catch (Exception e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			MessageDialog.openError(activeShell, "Error",
					"Error encountered checking system firmware versions. Please try again.");
			return false;
		}

		// parse the results
		Object[] returnObjects = (Object[]) returnStatus.getReturnObject();
		// The results are read by position, so indices 0 to 11 must match the order in which the
		// check task stores them. A shorter array or another type at any index throws here.
		boolean apNeedsUpdate = (Boolean) returnObjects[0];
		boolean monitorNeedsUpdate = (Boolean) returnObjects[1];
		boolean firmwareMismatch = (Boolean) returnObjects[2];
		boolean firmwareOld = (Boolean) returnObjects[3];
		boolean firmwareTooNew = (Boolean) returnObjects[4];
		Set<String> firmwareVersions = (Set<String>) returnObjects[5];
		boolean actigraphyFirmwareMismatch = (Boolean) returnObjects[6];
		boolean actigraphyFirmwareOld = (Boolean) returnObjects[7];
		boolean actigraphyFirmwareTooNew = (Boolean) returnObjects[8];
		Set<String> actigraphyFirmwareVersions = (Set<String>) returnObjects[9];
		Set<String> bootloaderVersions = (Set<String>) returnObjects[10];
		List<String> badCalCaseIds = (List<String>) returnObjects[11];

		// Shows whether an update is required rather than merely offered.
		boolean firmwareNeedsUpdate = apNeedsUpdate || monitorNeedsUpdate;

		// The version is the second dot-separated part of the bundled file name; a hypothetical
		// "name.abc.bin" yields "abc".
		String defaultBootloaderVersion = getBootloaderFile().getName().split("\\.")[1];
		// A monitor that needs an update also forces the bootloader to be flashed.
		boolean bootloaderNeedsUpdate = monitorNeedsUpdate;
		for (String bootloaderVersion : bootloaderVersions) {
			// The comparison is lexicographic String.compareTo, so "12" against "3" compares '1'
			// with '3' and counts as older. The first older bootloader is enough to stop the loop.
			if (bootloaderVersion.compareTo(defaultBootloaderVersion) < 0) {
				bootloaderNeedsUpdate = true;
				break;
			}
		}
		String defaultFirmwareVersion = getFirmwareFile().getName().split("\\.")[1];
		String defaultActigraphyFirmwareVersion = getActigraphyFirmwareFile().getName().split("\\.")[1];
		boolean updateFirmware = false;

		// display the results of the check to the user
		String dialogTitle = "Firmware Update";
		if (bootloaderNeedsUpdate) {
			dialogTitle = "Firmware and Bootloader Update";
		}
		// Only the first matching case is shown. A required update comes first, then a mismatched,
		// old or too-new main firmware, then the same three cases for actigraphy firmware.
		if (firmwareNeedsUpdate || bootloaderNeedsUpdate) {
			updateFirmware = MessageDialog.openConfirm(activeShell, dialogTitle,
					"One or more devices require a firmware update in order to be used. If you do not update now, your hardware may not function as intended. Proceed with the update?");
		} else if (firmwareMismatch) {
			updateFirmware = MessageDialog.openConfirm(activeShell, dialogTitle,
					"Your devices have a mix of firmware versions " + firmwareVersions.toString()
							+ ". The current version is [" + defaultFirmwareVersion
							+ "]. Update all devices to the default firmware?");
		} else if (firmwareOld) {
			updateFirmware = MessageDialog.openConfirm(activeShell, dialogTitle,
					"Your devices are all running an out of date firmware version " + firmwareVersions.toString()
							+ ". The current version is [" + defaultFirmwareVersion
							+ "]. Update all devices to the default firmware?");
		} else if (firmwareTooNew) {
			updateFirmware = MessageDialog.openConfirm(activeShell, dialogTitle,
					"Your devices are all running a firmware version " + firmwareVersions.toString()
							+ " that is newer than the current version [" + defaultFirmwareVersion
							+ "]. Update all devices to the default firmware?");
		} else if (actigraphyFirmwareMismatch) {
			updateFirmware = MessageDialog.openConfirm(activeShell, dialogTitle,
					"Your devices have a mix of firmware versions " + actigraphyFirmwareVersions.toString()
							+ ". The current version is [" + defaultActigraphyFirmwareVersion
							+ "]. Update all devices to the default firmware?");
		} else if (actigraphyFirmwareOld) {
			updateFirmware = MessageDialog.openConfirm(activeShell, dialogTitle,
					"Your devices are all running an out of date firmware version "
							+ actigraphyFirmwareVersions.toString() + ". The current version is ["
							+ defaultActigraphyFirmwareVersion + "]. Update all devices to the default firmware?");
		} else if (actigraphyFirmwareTooNew) {
			updateFirmware = MessageDialog.openConfirm(activeShell, dialogTitle,
					"Your devices are all running a firmware version " + actigraphyFirmwareVersions.toString()
							+ " that is newer than the current version [" + defaultActigraphyFirmwareVersion
							+ "]. Update all devices to the default firmware?");
		} else if (!badCalCaseIds.isEmpty()) {
			// An outdated calibration is only reported. The method returns true and no flashing
			// takes place.
			MessageDialogWithDetails.openInformation(activeShell, dialogTitle,
					"One or more of your Opals has an out of date magnetometer calibration. It is recommended that you recalibrate these Opals prior to use by clicking on Calibration->\"Recalibrate Magenetometers\" in the menu bar. Click on \"Details\" to see the list of Opals requiring recalibration.",
					badCalCaseIds.toString());
			return true;
		} else {
			// Nothing to report, so the check counts as passed.
			return true;
		}

		// A declined prompt leaves updateFirmware false and still ends in true below.
		if (updateFirmware) {
			boolean forceUpdate = false;
			boolean waitForUserInputAtFinish = true;
			// Silent is passed as true because the user already confirmed above, so no second
			// prompt appears. The update has already shown any error.
			if (bootloaderNeedsUpdate) {
				// This path flashes the actigraphy, main and bootloader files together.
				returnStatus = V2FirmwareUtil.updateDefaultFirmwareAndBootloader(activeShell, forceUpdate, true,
						waitForUserInputAtFinish);
			} else {
				returnStatus = V2FirmwareUtil.updateDefaultFirmware(activeShell, forceUpdate, true, waitForUserInputAtFinish);
			}
			// Any status other than success returns false; the update method has already shown its
			// warning or error.
			if (!returnStatus.success()) {
				return false;
			}
		}

		return true;
	}

	public static File getActigraphyFirmwareFile() {
		// Each bundled file is found by a wildcard name pattern inside the common plugin's
		// firmware folder.
		return WorkspaceUtil.getFileFromPlugin("com.zalrito.common", firmwareFolder, "monitor_actigraphy*.bin");
	}

	public static File getBootloaderFile() {
		return WorkspaceUtil.getFileFromPlugin("com.zalrito.common", firmwareFolder, "monitor_bootloader*.bin");
	}

	/**
	 * Reads a percentage from one DFU output line: the first run of digits between the first ']'
	 * and the first '%'. For example, "[====  ]  45%" gives 45. The method returns null when
	 * either marker is missing, no digits are found, or the digits overflow an Integer. It expects
	 * ']' before '%'; otherwise substring throws.
	 */
	public static Integer getDFUFirmwareUpdateProgress(String readln) {
		int start = readln.indexOf("]");
		int end = readln.indexOf("%");
		if (start == -1 || end == -1) {
			return null;
		}
		String substring = readln.substring(start + 1, end);
		String regex = "[0-9]+";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(substring);
		Integer percentDone = null;
		if (matcher.find()) {
			String match = matcher.group();
			try {
				percentDone = Integer.valueOf(match);
			} catch (NumberFormatException e) {
				return null;
			}
			if (percentDone == null) {
				return null;
			}
		}
		return percentDone;
	}

	public static String getDFUPath() {
		// The install directory and "dfu" are joined directly, with no separator inserted.
		return Activator.getInstallDirectory() + "dfu";
	}

	public static String getDfuSerialNumber(String readln) {
		// Only lines carrying the "[0483:df11]" tag are parsed.
		int start = readln.indexOf("[0483:df11]");
		if (start == -1) {
			return null;
		}
		start = readln.indexOf("serial=\"");
		if (start == -1) {
			return null;
		}
		start += "serial=\"".length();
		// The closing quote is searched from start and then shifted back by start. If it is
		// missing, end is -1 and the substring call throws.
		int end = readln.substring(start).indexOf("\"");
		return readln.substring(start, end + start);
	}

	public static String getDfuUSBPath(String readln) {
		int start = readln.indexOf("[0483:df11]");
		if (start == -1) {
			return null;
		}
		// This method follows the same steps as getDfuSerialNumber but reads the path="..." value.
		start = readln.indexOf("path=\"");
		if (start == -1) {
			return null;
		}
		start += "path=\"".length();
		int end = readln.substring(start).indexOf("\"");
		return readln.substring(start, end + start);
	}

	public static File getFirmwareFile() {
		return WorkspaceUtil.getFileFromPlugin("com.zalrito.common", firmwareFolder, "monitor_firmware*.bin");
	}

	public static ReturnStatus updateDefaultBootloader(Shell activeShell, boolean silent,
			boolean waitForUserInputAtFinish) {
		// A bootloader flash on its own is always forced, whatever the caller wants.
		boolean force = true;
		boolean proceed = false;
		ReturnStatus returnStatus = new ReturnStatus();
		// In silent mode the confirmation prompt is skipped and the update proceeds.
		if (!silent) {
			proceed = MessageDialog.openConfirm(activeShell, "Flash Default Bootloader",
					"Plug in any sensors or access points that you wish to update.");
		} else {
			proceed = true;
		}
		if (proceed) {
			// The returned status is ignored because updateFirmware fills the same returnStatus
			// object in place.
			updateFirmware(activeShell, returnStatus, getBootloaderFile(), force, waitForUserInputAtFinish);
			if (returnStatus.warning()) {
				MessageDialog.openInformation(activeShell, "Warning", returnStatus.getMessage());
			} else if (returnStatus.failure()) {
				MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
			}
		}
		return returnStatus;
	}

	public static ReturnStatus updateDefaultFirmware(Shell activeShell, boolean force, boolean silent,
			boolean waitForUserInputAtFinish) {
		boolean proceed = false;
		ReturnStatus returnStatus = new ReturnStatus();
		if (!silent) {
			proceed = MessageDialog.openConfirm(activeShell, "Flash Default Firmware",
					"Plug in any sensors or access points that you wish to update.");
		} else {
			proceed = true;
		}
		if (proceed) {
			List<File> firmwareFiles = new ArrayList<File>();
			firmwareFiles.add(V2FirmwareUtil.getActigraphyFirmwareFile());
			firmwareFiles.add(V2FirmwareUtil.getFirmwareFile());
			// The actigraphy file is added before the main firmware file, and the same list is
			// passed to the preparation task and the flashing dialog.
			updateFirmware(activeShell, returnStatus, firmwareFiles, force, waitForUserInputAtFinish);
			if (returnStatus.warning()) {
				MessageDialog.openInformation(activeShell, "Warning", returnStatus.getMessage());
			} else if (returnStatus.failure()) {
				MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
			}
		}
		return returnStatus;
	}

	public static ReturnStatus updateDefaultFirmwareAndBootloader(Shell activeShell, boolean force, boolean silent,
			boolean waitForUserInputAtFinish) {
		boolean proceed = false;
		ReturnStatus returnStatus = new ReturnStatus();
		if (!silent) {
			proceed = MessageDialog.openConfirm(activeShell, "Flash Default Bootloader and Firmware",
					"Plug in any sensors or access points that you wish to update.");
		} else {
			proceed = true;
		}
		if (proceed) {
			List<File> firmwareFiles = new ArrayList<File>();
			firmwareFiles.add(V2FirmwareUtil.getActigraphyFirmwareFile());
			firmwareFiles.add(V2FirmwareUtil.getFirmwareFile());
			firmwareFiles.add(V2FirmwareUtil.getBootloaderFile());
			updateFirmware(activeShell, returnStatus, firmwareFiles, force, waitForUserInputAtFinish);
			if (returnStatus.warning()) {
				MessageDialog.openInformation(activeShell, "Warning", returnStatus.getMessage());
			} else if (returnStatus.failure()) {
				MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
			}
		}
		return returnStatus;
	}

	/**
	 * Wraps a single file in a list so both overloads share one path.
	 */
	public static ReturnStatus updateFirmware(Shell activeShell, ReturnStatus returnStatus, File firmwareFile,
			boolean force, boolean waitForUserInputAtFinish) {
		List<File> firmwareFiles = new ArrayList<File>();
		firmwareFiles.add(firmwareFile);
		return updateFirmware(activeShell, returnStatus, firmwareFiles, force, waitForUserInputAtFinish);
	}

	/**
	 * This runs in two phases: the preparation task fills returnStatus with a list of serial
	 * numbers, and the flashing dialog then works on those devices.
	 */
	public static ReturnStatus updateFirmware(Shell activeShell, ReturnStatus returnStatus, List<File> firmwareFiles,
			boolean force, boolean waitForUserInputAtFinish) {
		try {
			// The task runs forked and can be cancelled, unlike the firmware check above, which
			// cannot.
			new ProgressMonitorDialog(activeShell).run(true, true,
					new V2PrepareForFirmwareUpdateProgress(returnStatus, firmwareFiles, force));
		} catch (Exception e) {
			// An exception thrown by the task becomes a failure carrying its message, so callers
			// see it through the status.
			returnStatus.setFailure(e.getMessage());
		}
		// If the preparation leaves no return object, the flashing dialog is not opened and the
		// status is returned as it stands.
		if (returnStatus.success() && returnStatus.getReturnObject() != null) {
			ArrayList<String> serialNumbers = (ArrayList<String>) returnStatus.getReturnObject();
			// An empty device list turns into a warning, and the flashing dialog is skipped.
			if (serialNumbers.isEmpty()) {
				returnStatus.setWarning(
						"No devices found to perform the firmware update on. Make sure the hardware you wish to update is plugged into the computer.");
				return returnStatus;
			}
			V2FirmwareProgressDialog dialog = new V2FirmwareProgressDialog(returnStatus, activeShell, firmwareFiles,
					force, serialNumbers, waitForUserInputAtFinish);
			dialog.open();
		}
		return returnStatus;
	}

	/**
	 * Always prompts before the update and then asks the user for a .bin file. Only the chosen
	 * file is flashed.
	 */
	public static ReturnStatus updateOtherFirmware(Shell activeShell, boolean force, boolean waitForUserInputAtFinish) {
		boolean proceed = MessageDialog.openConfirm(activeShell, "Flash Firmware",
				"Plug in any sensors or access points that you wish to update. You will have to specify the firmware file that you wish to use.");
		ReturnStatus returnStatus = new ReturnStatus();
		if (proceed) {
			String[] FILTER_NAMES = { "Firmware files (*.bin)" };
			String[] FILTER_EXTS = { "*.bin" };

			FileDialog dlg = new FileDialog(activeShell, SWT.SINGLE);
			dlg.setFilterNames(FILTER_NAMES);
			dlg.setFilterExtensions(FILTER_EXTS);
			dlg.open();
			// An empty file name means the user chose no file, so the unchanged status is returned
			// and nothing is flashed.
			if (dlg.getFileName().equals("")) {
				return returnStatus;
			}
			// The full path is built from the dialog's folder and file name with a "/" separator.
			File firmwareFile = new File(dlg.getFilterPath() + "/" + dlg.getFileName());

			updateFirmware(activeShell, returnStatus, firmwareFile, force, waitForUserInputAtFinish);
			if (returnStatus.warning()) {
				MessageDialog.openInformation(activeShell, "Warning", returnStatus.getMessage());
			} else if (returnStatus.failure()) {
				MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
			}
		}
		return returnStatus;
	}

}
