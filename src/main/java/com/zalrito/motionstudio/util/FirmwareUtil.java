/*
 * Drives firmware checks and updates for access points, docking stations and sensors, using modal
 * JFace progress and message dialogs on the given shell. checkFirmware runs a version check,
 * offers one outdated device type per pass, runs the matching updateDefault method and then checks
 * again until nothing more is accepted. The access point and docking station updaters walk every
 * attached device, skip those whose version already matches the file name unless forced, and
 * report through a ReturnStatus that the wrapper methods turn into dialogs. The updateOther
 * methods let the user pick a firmware file and pass it to the same updaters.
 */
package com.zalrito.motionstudio.util;

import com.zalrito.AP;
import com.zalrito.APDMException;
import com.zalrito.DockingStation;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.AP_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;
import com.zalrito.motionstudio.dialogs.MonitorFirmwareProgressDialog;
import com.zalrito.motionstudio.progress.APFirmwareUpdateProgress;
import com.zalrito.motionstudio.progress.CheckFirmwareProgress;
import com.zalrito.motionstudio.progress.DockingStationFirmwareUpdateProgress;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Holds only static methods; because they open SWT dialogs, they are meant to be called on the UI
 * thread.
 */
public class FirmwareUtil {

    /**
     * Folder inside the plugin that the bundled firmware lookups search; each default firmware
     * file below is resolved from here by a file-name pattern.
     */
    public final static String firmwareFolder = "/apdm_sdk/firmware/v1";

    /**
     * Perform firmware version check for Access Point, Docking Station and Sensors
     * 
     * @param activeShell
     * @return true if the devices do not need updating (or if the update was declined), false if the check or an update failed
     */
    public static boolean checkFirmware(Shell activeShell) {
        // Stays false until a pass finds nothing the user chooses to update; an accepted update
        // restarts the loop instead of setting it.
        boolean checkFirmwarePassed = false;

        while (!checkFirmwarePassed) {
            /* After checkVersions passes, we will run through the system again to see if
             * anything needs updating. If we've updated firmware versions, then we have
             * to run checkVersions() again to see if there are any outdated devices.
             * We have a loop here for this re-run with a few breaks mixed in.
             */
            ReturnStatus returnStatus;
            try {
                // A fresh status for each pass, so a result from the previous pass or from an
                // update cannot carry into this check.
                returnStatus = new ReturnStatus();
                // Runs CheckFirmwareProgress forked off the UI thread with no cancel button; the
                // call returns only when the check has finished and filled returnStatus.
                new ProgressMonitorDialog(activeShell).run(true, false, new CheckFirmwareProgress(returnStatus));

                // A warning or failure from the check ends the method with false before any device
                // is touched.
                if (returnStatus.warning()) {
                    MessageDialog.openWarning(activeShell, "Warning", returnStatus.getMessage());
                    return false;
                } else if (returnStatus.failure()) {
                    MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
                    return false;
                }
            } catch (Exception e) {
                // Any exception from the progress run, including an InvocationTargetException
                // wrapping an error inside the check, is logged and shown as a generic error.
                LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
                MessageDialog.openError(activeShell, "Error", "Error encountered checking system firmware versions. Please try again.");
                return false;
            }
            // The check's result is read as an array of three Booleans in the order access point,
            // docking station, sensor; a different shape would throw ClassCastException or
            // ArrayIndexOutOfBoundsException here.
            Object[] returnObjects = (Object[])returnStatus.getReturnObject();
            boolean apNeedsUpdate = (Boolean)returnObjects[0];
            boolean dsNeedsUpdate = (Boolean)returnObjects[1];
            boolean monitorNeedsUpdate = (Boolean)returnObjects[2];

            /* Ask if a specific checkVersions return object needs updating
             * if yes, then update all devices of that type
             * if no or cannot update, then don't check firmware versions, return true
             * if someone chooses to update, then we will have to run the checkVersions() loop again
             * because of the firmware update and see if anything else needs updating
             */
            boolean updateFirmware = false;
            // Only one device type is updated per pass, in a fixed order: access points first,
            // then docking stations, then sensors. Declining one prompt falls through to the next
            // type in the same pass.
            if (apNeedsUpdate == true) {
                updateFirmware = MessageDialog.openConfirm(activeShell, "Firmware Update",
                        "One or more access points requires a firmware update. Proceed with the update?");
            }
            if (updateFirmware) {
                // With force false, devices already on the bundled version are skipped. With
                // silent true, the second confirmation is skipped because the user has just agreed
                // above. The update has already shown any error.
                returnStatus = updateDefaultAccessPointFirmware(activeShell, false, true);
                if (!returnStatus.success()) {
                    return false;
                }
                // Restarts the loop so the check runs again against the new firmware before
                // docking stations or sensors are offered.
                continue;
            }
            updateFirmware = false;
            if (dsNeedsUpdate == true) {
                updateFirmware = MessageDialog.openConfirm(activeShell, "Firmware Update",
                        "One or more docking stations requires a firmware update. Proceed with the update?");
            }
            if (updateFirmware) {
                // Same flow as the access point branch: not forced, no second prompt, and a
                // non-success status ends the method.
                returnStatus = updateDefaultDockingStationFirmware(activeShell, false, true);
                if (!returnStatus.success()) {
                    return false;
                }
                continue;
            }
            updateFirmware = false;
            if (monitorNeedsUpdate == true) {
                updateFirmware = MessageDialog.openConfirm(activeShell, "Firmware Update",
                        "One or more sensors requires a firmware update. Proceed with the update?");
            }
            if (updateFirmware) {
                returnStatus.clear();
                updateDefaultMonitorFirmware(activeShell, false, true);
                if (!returnStatus.success()) {
                    MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
                    return false;
                }
                // As with the other types, an accepted sensor update sends control back to the
                // version check.
                continue;
            }
            // Reached when no type needs updating or every offered update was declined, so
            // declining counts as passing.
            checkFirmwarePassed = true;
        }
        return true;
    }

    /**
     * Get the access point firmware file approved by APDM.
     * 
     * @return The APDM access point firmware file.
     */
    private static File getAccessPointFirmwareFile() {
        // Matches the bundled access point image by name pattern; the segment between the first
        // two dots of the matched name is later read as its version.
        return WorkspaceUtil.getFileFromPlugin("com.zalrito.motionstudio", firmwareFolder, "ap_firmware.*.bin");
    }

    /**
     * Sensor firmware lookup by the monitor*bv1*.hex pattern; the method below differs only in
     * using the bv2 pattern.
     */
    public static File getDeviceFirmwareFileV1_0() {
        return WorkspaceUtil.getFileFromPlugin("com.zalrito.motionstudio", firmwareFolder, "monitor*bv1*.hex"); 
    }

    public static File getDeviceFirmwareFileV1_2() {
        return WorkspaceUtil.getFileFromPlugin("com.zalrito.motionstudio", firmwareFolder, "monitor*bv2*.hex"); 
    }

    private static File getDockingStationFirmwareFile() {
        // Docking station image, whose name must also carry the version as its second
        // dot-separated segment for the skip check in updateDockingStationFirmware.
        return WorkspaceUtil.getFileFromPlugin("com.zalrito.motionstudio", firmwareFolder, "docking_station_firmware.*.bin"); 
    }

    /**
     * Update the access point firmware using the given return status object
     * and firmware file.
     * 
     * @param activeShell
     * @param returnStatus
     * @param firmwareFile
     * @param force Whether you should force the firmware update or not.
     */
    public static void updateAccessPointFirmware(Shell activeShell, ReturnStatus returnStatus, File firmwareFile, boolean force) {
        int numAPs;
        int i;
        // Declared outside the loop so the finally block can close whichever access point the
        // current iteration opened; it is reset to null after closing so a later iteration whose
        // open fails does not close it again.
        AP ap = null;
        int numUpdated = 0;
        String currentFirmwareVersion;
        String newFirmwareVersion;

        String defaultAPFirmwareErrorMessage = "Error encountered while updating access point firmware. Please try again.";

        try {
            // An APDMException here or from openAPByIndex is not caught per device; it ends the
            // whole loop and the outer catch records a failure.
            numAPs = AP_.getNumAPsAttached();
            /* Go through each access point and load the firmware */
            for (i = 0; i < numAPs; i++) {
                try {
                    ap = AP_.openAPByIndex(i);
                    // Cleared per device so the status checked after the progress run reflects
                    // only this access point's update.
                    returnStatus.clear();

                    if (!force) {
                        // Unless forced, the first eight characters of the device's version string
                        // are compared with the file name's second dot-separated segment. For
                        // example, a file named ap_firmware.ABCD1234.bin yields ABCD1234, and a
                        // device whose version starts with ABCD1234 is skipped. A version string
                        // shorter than eight characters throws StringIndexOutOfBoundsException,
                        // which none of the catch clauses handle.
                        currentFirmwareVersion = ap.getVersion().substring(0, 8);
                        // A file name with no dot leaves split with one element, so reading index
                        // 1 throws ArrayIndexOutOfBoundsException.
                        newFirmwareVersion = firmwareFile.getName().split("\\.")[1];
                        if (currentFirmwareVersion.equals(newFirmwareVersion)) {
                            // continue still runs the finally block, so a skipped access point is
                            // closed too.
                            continue;
                        }
                    }

                    // Blocks in a forked, non-cancelable progress dialog; errors thrown inside the
                    // task arrive as InvocationTargetException and are turned into the default
                    // failure message below.
                    new ProgressMonitorDialog(activeShell).run(true, false, new APFirmwareUpdateProgress(returnStatus,
                                                                                                         ap,
                                                                                                         firmwareFile,
                                                                                                         i,
                                                                                                         numAPs));
                    // A failure set by the progress task stops the loop, leaving the remaining
                    // access points untouched and this one uncounted.
                    if (!returnStatus.success()) {
                        break;
                    }
                    // Counted before the stop check below, so the access point just flashed is
                    // included in the warning's total.
                    numUpdated++;
                    if (returnStatus.getReturnObject() != null) {
                        // A return object of false is taken as a request to stop. For example,
                        // with three access points and a stop after the first, numUpdated is 1 and
                        // the warning reads "after updating 1 access point(s)". A stop once
                        // numUpdated reaches numAPs leaves the status cleared with no warning.
                        if (!(Boolean)returnStatus.getReturnObject()) {
                            returnStatus.clear();
                            if (numUpdated < numAPs) {
                                returnStatus.setWarning("Firmware update cancelled after updating " + numUpdated + " access point(s)");
                            }
                            break;
                        }
                    }
                } catch (InvocationTargetException e) {
                    LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
                    returnStatus.setFailure(defaultAPFirmwareErrorMessage);
                    break;
                } catch (InterruptedException e) {
                    LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
                    returnStatus.setFailure(defaultAPFirmwareErrorMessage);
                    break;
                } finally {
                    // The finally block runs on every way out of the iteration (normal end,
                    // continue, break or a propagating APDMException), so each opened access point
                    // is closed.
                    if (ap != null) {
                        ap.close();
                        ap = null;
                    }
                }
            }
        } catch (APDMException e) {
            // Reached when counting or opening access points fails; devices earlier in the loop
            // may already have been flashed.
            LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
            returnStatus.setFailure(defaultAPFirmwareErrorMessage);
        }

        // If no device was flashed and the status still reports success, for example because every
        // access point already carried the file's version, the result becomes the warning "Nothing
        // to update.".
        if ((numUpdated == 0) && returnStatus.success()) {
            returnStatus.setWarning("Nothing to update.");
        }
    }

    /**
     * Wraps updateAccessPointFirmware with the bundled file. silent skips the confirmation and
     * force disables the version skip. Any warning or failure is shown in a dialog before the
     * status is returned. If the user declines, the returned status is the fresh, untouched one.
     */
    public static ReturnStatus updateDefaultAccessPointFirmware(Shell activeShell, boolean force, boolean silent) {
        boolean proceed = false;
        ReturnStatus returnStatus = new ReturnStatus();
        if (!silent) {
            proceed = MessageDialog.openConfirm(activeShell, "Firmware Update",
                    "You are about to update your access point firmware. Do you wish to proceed with the update?");
        } else {
            proceed = true;
        }
        if (proceed) {
            updateAccessPointFirmware(activeShell, returnStatus, getAccessPointFirmwareFile(), force);
            if (returnStatus.warning()) {
                MessageDialog.openInformation(activeShell, "Warning", returnStatus.getMessage());
            } else if (returnStatus.failure()) {
                MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
            }
        }
        return returnStatus;
    }

    /**
     * Docking station counterpart of updateDefaultAccessPointFirmware, with the same confirm,
     * update and report steps.
     */
    public static ReturnStatus updateDefaultDockingStationFirmware(Shell activeShell, boolean force, boolean silent) {
        boolean proceed;
        ReturnStatus returnStatus = new ReturnStatus();
        if (!silent) {
            proceed = MessageDialog.openConfirm(activeShell, "Firmware Update",
                    "You are about to update your docking station firmware. Do you wish to proceed with the update?");
        } else {
            proceed = true;
        }
        if (proceed) {
            updateDockingStationFirmware(activeShell, returnStatus, getDockingStationFirmwareFile(), force);
            if (returnStatus.warning()) {
                MessageDialog.openInformation(activeShell, "Warning", returnStatus.getMessage());
            } else if (returnStatus.failure()) {
                MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
            }
        }
        return returnStatus;
    }

    /**
     * Unlike the other two defaults, it returns nothing, so its outcome reaches the user only
     * through the dialogs it opens.
     */
    public static void updateDefaultMonitorFirmware(Shell activeShell, boolean force, boolean silent) {
        boolean proceed;
        if (!silent) {
            proceed = MessageDialog
                    .openConfirm(activeShell, "Warning",
                                 "You are about to update your sensor firmware. This will erase all stored sensor data. Do you wish to proceed with the update?");
        } else {
            proceed = true;
        }
        if (proceed) {
            ReturnStatus returnStatus = new ReturnStatus();
            // Passes a null file through to the sensor progress dialog; updateOtherMonitorFirmware
            // passes the chosen file instead.
            updateMonitorFirmware(activeShell, returnStatus, null, force);
            if (returnStatus.warning()) {
                MessageDialog.openInformation(activeShell, "Warning", returnStatus.getMessage());
            } else if (returnStatus.failure()) {
                MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
            }
        }
    }

    /**
     * Update the docking station firmware using the given return status object
     * and firmware file.
     * 
     * @param activeShell
     * @param returnStatus
     * @param firmwareFile
     * @param force
     */
    public static void updateDockingStationFirmware(Shell activeShell, ReturnStatus returnStatus, File firmwareFile, boolean force) {
        int i;
        String currentFirmwareVersion;
        String newFirmwareVersion;
        String defaultDSFirmwareErrorMessage = "Error encountered while updating docking station firmware. Please try again.";
        int numUpdated = 0;

        try {
            // Docking stations are addressed by dock id rather than by index. Each id is opened,
            // optionally skipped, flashed and closed in turn, with the same stop and failure
            // handling as updateAccessPointFirmware.
            List<Long> dockIdList = DockingStation_.getDockIdList();

            // Declared outside the inner try and reset to null in finally, as with the access
            // point handle, so each station is closed once.
            DockingStation ds = null;
            long dockId;
            int nDockingStations = dockIdList.size();
            for (i = 0; i < nDockingStations; i++) {
                dockId = dockIdList.get(i);
                try {
                    /* Unless forced, only load firmware for devices that don't have this firmware version on them */
                    ds = DockingStation_.openByDockId(dockId);

                    if (!force) {
                        // The firmware version object is converted with toString and cut to eight
                        // characters, then compared with the file name's second dot-separated
                        // segment, as for access points.
                        currentFirmwareVersion = ds.getFirmwareVersion().toString().substring(0, 8);
                        newFirmwareVersion = firmwareFile.getName().split("\\.")[1];
                        if (currentFirmwareVersion.equals(newFirmwareVersion)) {
                            continue;
                        }
                    }

                    // Blocks in a forked, non-cancelable progress dialog; the task reports into
                    // returnStatus, which decides below whether to stop.
                    new ProgressMonitorDialog(activeShell).run(true, false, new DockingStationFirmwareUpdateProgress(returnStatus,
                            ds,
                                                                                                                     firmwareFile,
                                                                                                                     i,
                                                                                                                     nDockingStations));
                    if (!returnStatus.success()) {
                        break;
                    }
                    numUpdated++;
                    if (returnStatus.getReturnObject() != null) {
                        // A false return object clears the status. If fewer docking stations were
                        // counted than found, it sets a cancellation warning with the count.
                        if (!(Boolean)returnStatus.getReturnObject()) {
                            returnStatus.clear();
                            if (numUpdated < nDockingStations) {
                                returnStatus.setWarning("Firmware update cancelled after updating " + numUpdated + " docking station(s)");
                            }
                            break;
                        }
                    }

                } catch (InvocationTargetException e) {
                    LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
                    returnStatus.setFailure(defaultDSFirmwareErrorMessage);
                    LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
                    break;
                } catch (InterruptedException e) {
                    LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
                    returnStatus.setFailure(defaultDSFirmwareErrorMessage);
                    break;
                } finally {
                    if (ds != null) {
                        ds.close();
                        ds = null;
                    }
                }
            }
        } catch (APDMException ex) {
            LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", ex);
            // Covers failures while listing dock ids or opening a docking station; stations
            // earlier in the list may already have been flashed.
            returnStatus.setFailure(defaultDSFirmwareErrorMessage);
        }

        // As for access points, a run that flashed nothing but still reports success ends as the
        // warning "Nothing to update.".
        if ((numUpdated == 0) && returnStatus.success()) {
            returnStatus.setWarning("Nothing to update.");
        }
    }

    /**
     * Update the monitor firmware using the given return status object
     * and firmware file.
     * 
     * @param activeShell
     * @param returnStatus
     * @param firmwareFile
     * @param force
     */
    public static void updateMonitorFirmware(Shell activeShell, ReturnStatus returnStatus, File firmwareFile, boolean force) {
        // The dialog is parented to the active workbench window's shell rather than activeShell
        // and receives the file and force flag; the sensor update work is left to that dialog.
        MonitorFirmwareProgressDialog dialog = new MonitorFirmwareProgressDialog(PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getShell(), firmwareFile, force);
        dialog.open();
    }

    /**
     * Load alternate access point firmware onto the access point.
     * 
     * @param activeShell
     * @param force
     */
    public static void updateOtherAccessPointFirmware(Shell activeShell, boolean force) {
        boolean proceed;
        proceed = MessageDialog
                .openConfirm(activeShell, "Firmware Update",
                             "You are about to update your access point with alternate firmware.  You will have to specify the firmware file that you wish to use. Do you wish to proceed with the update?");

        // The alternate-firmware paths always ask for confirmation; there is no silent variant.
        if (proceed == true) {
            String[] FILTER_NAMES = { "Access point firmware files (*.bin)" };
            String[] FILTER_EXTS = { "*.bin" };
            // SWT.SINGLE allows one file to be chosen, and the filter limits the list to .bin
            // files.
            FileDialog dlg = new FileDialog(activeShell, SWT.SINGLE);
            dlg.setFilterNames(FILTER_NAMES);
            dlg.setFilterExtensions(FILTER_EXTS);
            dlg.open();

            // When the user closes the dialog without choosing a file, the method returns without
            // touching any device.
            if (dlg.getFileName().equals("")) {
                return;
            }
            // The path is rebuilt from the dialog's folder and file name joined with a forward
            // slash, which java.io.File also accepts on Windows.
            File firmwareFile = new File(dlg.getFilterPath() + "/" + dlg.getFileName());
            ReturnStatus returnStatus = new ReturnStatus();
            // force is passed through, so unless forced, an access point whose version matches the
            // chosen file name's second dot-separated segment is skipped.
            updateAccessPointFirmware(activeShell, returnStatus, firmwareFile, force);
            if (returnStatus.warning()) {
                MessageDialog.openInformation(activeShell, "Warning", returnStatus.getMessage());
            } else if (returnStatus.failure()) {
                MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
            }
        }
    }

    /**
     * Load alternate firmware onto the docking station.
     * 
     * @param activeShell
     * @param force
     */
    public static void updateOtherDockingStationFirmware(Shell activeShell, boolean force) {

        boolean proceed;
        proceed = MessageDialog
                .openConfirm(activeShell, "Firmware Update",
                             "You are about to update your docking station firmware with alternate firmware.  You will have to specify the firmware file that you wish to use. Do you wish to proceed with the update?");

        // Same steps as updateOtherAccessPointFirmware, with the docking station file filter and
        // updater.
        if (proceed == true) {
            String[] FILTER_NAMES = { "Docking station firmware files (*.bin)" };
            String[] FILTER_EXTS = { "*.bin" };
            FileDialog dlg = new FileDialog(activeShell, SWT.SINGLE);
            dlg.setFilterNames(FILTER_NAMES);
            dlg.setFilterExtensions(FILTER_EXTS);
            dlg.open();

            if (dlg.getFileName().equals("")) {
                return;
            }
            File firmwareFile = new File(dlg.getFilterPath() + "/" + dlg.getFileName());
            ReturnStatus returnStatus = new ReturnStatus();
            // Unless forced, the chosen docking station file is compared by its second
            // dot-separated name segment, as with the bundled file.
            updateDockingStationFirmware(activeShell, returnStatus, firmwareFile, force);
            if (returnStatus.warning()) {
                MessageDialog.openInformation(activeShell, "Warning", returnStatus.getMessage());
            } else if (returnStatus.failure()) {
                MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
            }
        }
    }

    /**
     * Load alternate firmware onto the sensor(s).
     * 
     * @param activeShell
     * @param force
     */
    public static void updateOtherMonitorFirmware(Shell activeShell, boolean force) {
        boolean proceed;
        proceed = MessageDialog
                .openConfirm(activeShell, "Warning",
                             "You are about to update your sensor with an alternate firmware. This will erase all stored sensor data. You will have to specify the firmware file that you wish to use. Do you wish to proceed with the update?");

        // Same file-picking steps, but limited to .hex files and sent to the sensor update dialog.
        if (proceed == true) {
            String[] FILTER_NAMES = { "Sensor firmware files (*.hex)" };
            String[] FILTER_EXTS = { "*.hex" };
            FileDialog dlg = new FileDialog(activeShell, SWT.SINGLE);
            dlg.setFilterNames(FILTER_NAMES);
            dlg.setFilterExtensions(FILTER_EXTS);
            dlg.open();

            if (dlg.getFileName().equals("")) {
                return;
            }

            File firmwareFile = new File(dlg.getFilterPath() + "/" + dlg.getFileName());
            ReturnStatus returnStatus = new ReturnStatus();
            // The chosen file and force flag go to the sensor update dialog, which performs the
            // update.
            updateMonitorFirmware(activeShell, returnStatus, firmwareFile, force);

            if (returnStatus.warning()) {
                MessageDialog.openInformation(activeShell, "Warning", returnStatus.getMessage());
            } else if (returnStatus.failure()) {
                MessageDialog.openError(activeShell, "Error", returnStatus.getMessage());
            }
        }
    }

}
