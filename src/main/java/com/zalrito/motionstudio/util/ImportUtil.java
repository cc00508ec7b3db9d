package com.zalrito.motionstudio.util;

import com.zalrito.APDMException;
import com.zalrito.common.jvm.util.ApdmFile;
import com.zalrito.common.jvm.util.FileUtil;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.models.ApdmFileUtil;
import com.zalrito.motionstudio.progress.TransferRawDataProgress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Utility functions related to data import.
 * 
 * 
 */
public class ImportUtil {

    /**
     * Check to see if any data needs to be copied from a sensor into the
     * import folder. If so, copy the data.
     * 
     * @param status
     * @param shell
     * @param importPath
     * @param startDate  only get files modified after this date
     */
    public static void checkForDataToCopy(ReturnStatus status, Shell shell, String importPath, Date startDate) {
       ArrayList<File> apdmDrives = ApdmFileUtil.getApdmDrives();
       boolean renameOnError = false;
       
       // Each drive is handled on its own. A cancelled transfer ends the whole method, so later
       // drives are not checked.
       for (File sourceDrive : apdmDrives) {
          List<ApdmFile> filesToTransfer = ApdmFileUtil.getApdmFilesFromFolder(sourceDrive, renameOnError, startDate);
          
          boolean needToCopy = false;
          if (filesToTransfer.size() > 0) {
             for (File sourceFile : filesToTransfer) {
                File dest = new File(importPath + File.separator + sourceFile.getName());
                
                // an already imported file may be present in the import folder under a "deleted" suffix
                File deletedDest = new File(importPath + File.separator + sourceFile.getName().substring(0, sourceFile.getName().length()-4) + "deleted");
                
                // The deleted form replaces the last 4 characters of the name with "deleted", so
                // "rec1.abcd" is looked for as "rec1.deleted". A name shorter than 4 characters
                // throws. One file missing in both forms causes the whole list for that drive to
                // be copied.
                if (!dest.exists() && !deletedDest.exists()) {
                   needToCopy = true;
                   break;
                }
             }
          }

          if (needToCopy) {
             // Each drive reports into its own status, so its dialog shows only its own failures. A
             // failure is also added to the caller's status.
             ReturnStatus driveStatus = new ReturnStatus();

             try {
                // With no shell, the copy runs on the calling thread without progress. With a
                // shell, it is forked and can be cancelled.
                if (shell == null) {
                   copyDataFromMonitors(driveStatus, filesToTransfer, importPath);
                } else {
                   new ProgressMonitorDialog(shell).run(true, true, new TransferRawDataProgress(driveStatus, filesToTransfer, importPath));
                }
             } catch (InterruptedException e) {
                // Cancelling in the progress dialog stops all remaining drives and shows no
                // message.
                return;
             } catch (Exception e) {
                driveStatus.setFailure("Exception occured while transfering data from sensor at: " + sourceDrive.getAbsolutePath());
                LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
             }

             if (!driveStatus.success()) {
                status.setFailure(status.getMessage() + driveStatus.getMessage());

                ApdmFile apdmFile = null;
                try {
                   // The case id in the error title comes from the first file of the drive.
                   apdmFile = new ApdmFile(filesToTransfer.get(0));
                } catch (APDMException e) {
                   e.printStackTrace();
                }
                // If that file cannot be read either, the drive's path stands in for the case id.
                String caseId = apdmFile != null ? apdmFile.getCaseIdString() : sourceDrive.getAbsolutePath();

                if (shell != null) {
                   MessageDialog.openInformation(shell, "Data transfer error for sensor " + caseId, driveStatus.getMessage());
                }

             }
          }
       }
    }

    /**
     * Check to see if any data needs to be copied from a sensor into the
     * import folder. If so, copy the data.
     * 
     * @param status
     * @param importPath
     * @param startDate  only get files modified after this date
     */
    public static void checkForDataToCopy(ReturnStatus status, String importPath, Date startDate) {
        checkForDataToCopy(status, null, importPath, startDate);
    }

    /**
     * Transfer raw data form the monitors (SD cards) to the import folder.
     * 
     * @param status The return status. The log will be stored here.
     * @param sourceFiles The APDM files to copy.
     * @param totalSteps The total steps in this task (for tracking progress).
     * @param monitor The progress monitor for tracking progress.
     * @throws InterruptedException
     */
    public static void copyDataFromMonitors(ReturnStatus status, List<ApdmFile> sourceFiles, int totalSteps, IProgressMonitor monitor, String importPath) throws InterruptedException {
        // sourceFiles must be non-empty when a monitor is given, because the task name reads its
        // first element.
        if (monitor != null) {
            monitor.beginTask("Moving raw data from sensor " + sourceFiles.get(0).getCaseIdString() + " to the import directory", totalSteps);
        }

        // Get the path to the import folder.

        File importFolder = new File(importPath);
        if (!importFolder.isDirectory()) {
            importFolder.mkdirs();
        }
        if (monitor != null) {
            // Progress counts 1 for the folder, 1 per file, and totalSteps again at the end. The
            // overload without a monitor passes 0.
            monitor.worked(1);
        }
        ArrayList<File> failedTransfers = new ArrayList<File>();

        for (int i = 0; i < sourceFiles.size(); i++) {

            ApdmFile sourceFile = sourceFiles.get(i);

            if (monitor != null) {
                // Checked before each file. Files already copied stay in the import folder.
                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
                monitor.setTaskName("Moving raw data from sensor " + sourceFile.getCaseIdString() + " to the import directory");
                monitor.subTask("Moving file " + (i + 1) + " of " + sourceFiles.size());
            }

            // Copy the file to the import folder.

            File dest = new File(importPath + "/" + sourceFile.getName());
            try {
                boolean checksums = true;
                boolean overwriteIfPresent = false;
                // A file already at the destination is not overwritten.
                boolean copySuccess = FileUtil.copyFile(sourceFile, dest, checksums, overwriteIfPresent);

                if (monitor != null) {
                    monitor.worked(1);
                }

                // A checksum failure removes the partial copy and records a failure, but the file
                // is not added to failedTransfers. Only files whose copy threw an IOException go
                // there.
                if (!copySuccess) {
                    if (dest.exists()) {
                        dest.delete();
                    }
                    // Each message is appended to the existing status text, so failures from
                    // several files accumulate.
                    status.setFailure(status.getMessage() + "Could not move file from " + sourceFile.getAbsolutePath() + "\n to import folder at " + importPath
                            + ". Checksum failed.\n");
                }
            } catch (IOException e) {
                if (dest.exists()) {
                    dest.delete();
                }
                failedTransfers.add(sourceFile);
                if (monitor != null) {
                    monitor.worked(totalSteps);
                }
                status.setFailure(status.getMessage() + "Could not move file from " + sourceFile.getAbsolutePath() + "\n to import folder at " + importPath
                        + ". An I/0 exception was encountered.\n");
            }
        }

        if (monitor != null) {
            monitor.subTask("Complete");
            monitor.worked(totalSteps);
        }

        // Always set, even when the list of files that threw an IOException is empty.
        status.setReturnObject(failedTransfers);
    }

    /**
     * Transfer raw data form the monitors (SD cards) to the import folder.
     * 
     * @param status The return status. The log will be stored here.
     * @param sourceFiles The APDM files to copy.
     */
    public static void copyDataFromMonitors(ReturnStatus status, List<ApdmFile> sourceFiles, String importPath) throws InterruptedException {
        ImportUtil.copyDataFromMonitors(status, sourceFiles, 0, null, importPath);
    }

    /**
     * Get all APDM (deleted) files in the given folder.
     * 
     * @param folderPath The folder of interest.
     */
    public static ArrayList<File> getApdmFilesFromFolder(File folderPath) {
        // Only files whose canonical path ends in ".deleted" are returned. A path that is not a
        // directory yields an empty list.
        ArrayList<File> deletedFiles = new ArrayList<File>();
        String filePathName = null;
        if (folderPath.isDirectory()) {
            File[] files = folderPath.listFiles();
            for (int i = 0; i < files.length; i++) {
                filePathName = null;
                try {
                    filePathName = files[i].getCanonicalPath();
                    if (filePathName.endsWith(".deleted")) {
                        deletedFiles.add(files[i]);
                    }
                } catch (Exception ex) {
                    // A file whose canonical path cannot be resolved is logged and skipped.
                    LoggingUtil.logError("Error parsing deleted APDM file", ex);
                }
            }
            return deletedFiles;
        } else {
            return deletedFiles;
        }
    }

    /**
     * Get all APDM (deleted) files in the import folder.
     */
    public static ArrayList<File> getDeletedApdmFilesFromImportFolder() {
        // The import folder is always "import" directly under the install directory.
        String importPath = Activator.getInstallDirectory() + "/import";
        File importFolder = new File(importPath);
        return getApdmFilesFromFolder(importFolder);
    }

}
