/*
 * Converts groups of raw sensor recordings into output files, one FileConversion at a time, while
 * driving an Eclipse progress dialog. The constructor checks the destination folder for outputs
 * that already exist and records the user's overwrite answer in returnStatus. The return object in
 * returnStatus is the list of finished conversions. run checks each group's source files, calls
 * the native conversion with a progress struct, and shows failures in dialogs on the UI thread.
 * Per-file percentages arrive through setImportProgress, the ImportProgressListener callback,
 * which maps them onto one shared bar of totalSteps units using currentGroup.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.models.FileConversion;
import com.zalrito.motionstudio.util.ApdmFileImportUtil;
import com.zalrito.swig.APDM_Status;
import com.zalrito.swig.apdm_progress_t;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ConvertRawDataProgress implements IRunnableWithProgress, ImportProgressListener
{

	Shell						activeShell;

	/**
	 * Size of the whole bar; each of N conversions owns totalSteps/N of it, e.g. 250 steps each
	 * for four files.
	 */
	private int					totalSteps					= 1000;

	/**
	 * Steps already sent to the monitor, so setImportProgress passes only the difference and the
	 * bar never moves backwards.
	 */
	private int					currentProgress				= 0;

	/**
	 * 1-based index of the conversion now running; setImportProgress treats currentGroup-1 as the
	 * number of finished files.
	 */
	private int					currentGroup				= 0;

	private IProgressMonitor	monitor						= null;

	ReturnStatus				returnStatus;

	private String				destFolderPath;

	private boolean				storeRaw					= false;

	private boolean				compress					= true;

	private boolean				includeFilteredData			= false;

	private boolean				includeSIData				= true;

	/**
	 * Holds only conversions whose output file was confirmed on disk.
	 */
	private List<FileConversion> exportedFileConversions	= new ArrayList<FileConversion>();

	private List<FileConversion> fileConversions;

	public ConvertRawDataProgress(ReturnStatus returnStatus, Shell activeShell,
	        List<FileConversion> fileConversions, String destFolderPath)
    {
		this.returnStatus = returnStatus;
		this.activeShell = activeShell;
		this.fileConversions = fileConversions;
		this.destFolderPath = destFolderPath;
		// Set before run so the caller reads the same list that run appends to.
		returnStatus.setReturnObject(exportedFileConversions);
		
		//This dialog asks whether or not to overwrite existing outputs
		List<File> filesThatExist = fileConversions.stream()
				.map(f -> new File(destFolderPath, f.getFileName())).filter(f -> f.exists())
				.collect(Collectors.toList());
		Display currentDisplay = activeShell.getDisplay();
		// With no existing outputs, returnStatus is left as it was passed in.
		if(!filesThatExist.isEmpty()) {
			List<String> fileNamesThatExist = filesThatExist.stream().map(f -> f.getName()).collect(Collectors.toList());
			// syncExec blocks until the dialog is answered, so returnStatus already holds the
			// answer when the constructor ends.
			currentDisplay.syncExec(new Runnable() {
				public void run() {
					boolean ok = MessageDialog.openConfirm(activeShell, "Confirm Conversion",
							"The following files already exists in your working directory: "
									+ fileNamesThatExist.toString() + ". Do you want to overwrite these files?");
					if (ok) {
						returnStatus.setSuccess("");
					} else {
						returnStatus.setFailure("");
					}
				}
			});
			if(!returnStatus.success()) {
				return;
			}
		}
    }

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		this.monitor = monitor;
		monitor.beginTask("Converting Raw Data", totalSteps);
		final Display currentDisplay = activeShell.getDisplay();
		for (FileConversion fileConversion : fileConversions)
		{
			// Incremented before the cancel check so it already names the current file when
			// progress callbacks arrive.
			currentGroup++;
			monitor.subTask("Creating file " + currentGroup + " of " + fileConversions.size());
			if (monitor.isCanceled())
				break;
			
			String newFileName = fileConversion.getFileName();
			
			File destFile = new File(destFolderPath, newFileName);
			final String destFilePath = destFile.getPath();
			// The old output is removed first so the later isFile check shows that this run
			// produced the file.
			if (destFile.isFile()) {
				destFile.delete();
			}

			// The progress struct is passed to the native conversion. The monitor thread started
			// here is stopped before a skip for a missing source, else in the finally block.
			apdm_progress_t progress = new apdm_progress_t();
			ImportRawDataProgressMonitor progressMonitor = new ImportRawDataProgressMonitor(this,
			        progress);
			progressMonitor.start();
			String[] sourceFilePaths = fileConversion.getSourceFiles().stream().map(f -> f.getAbsolutePath()).toArray(String[]::new);

			// ensure all source files exist. If any are missing don't execute.
			boolean issueFound = false;
			for(final String sourceFilePath : sourceFilePaths) {
				File testFile = new File(sourceFilePath);
				// One missing source skips the whole group, and only the first missing path is
				// reported.
				if (!testFile.isFile() ) {
					issueFound = true;
					currentDisplay.syncExec(new Runnable() {
						public void run() {
							MessageDialog.openError(activeShell, "Source File Not Found",
								    "Could not find file " + sourceFilePath + " Perhaps the device was unplugged?");
						}
					});
					break;
				}	
			}
			if(issueFound) {
				// Stopped here because the try/finally below is never reached for a skipped group.
				progressMonitor.done();
				continue;
			}
			
			int result = 0;
			try
			{
				result = ApdmFileImportUtil.convertApdmFiles(
						sourceFilePaths, fileConversion.getStartSync(),
						fileConversion.getEndSync(), destFolderPath, destFilePath, storeRaw,
						includeSIData, includeFilteredData, compress, fileConversion.isUnsynchronized(), progress);
			}
			catch (Exception ex)
			{
				currentDisplay.syncExec(new Runnable() {
					public void run() {
							MessageDialog.openError(activeShell, "File Conversion Error",
							    ex.getLocalizedMessage());
						}
					});
				// The finally block still runs progressMonitor.done() before the loop moves on.
				continue;
			}
			finally
			{
				progressMonitor.done();
			}
			// A non-OK code is turned into its enum name for the error message.
			if (result != APDM_Status.APDM_OK.swigValue())
			{
				String statusString = APDM_Status.swigToEnum(result).toString();
				currentDisplay.syncExec(new Runnable() {
					public void run() {
							MessageDialog.openError(activeShell, "Raw Data Import Error",
							    statusString);
						}
					});
				// Advances only to the end of this file's share of the bar.
				setImportProgress(100, 1, 0);
				continue;
			}
			// An OK status alone is not enough; the output file must also exist.
			if (!destFile.isFile())
			{
				currentDisplay.syncExec(new Runnable() {
					public void run() {
							MessageDialog.openError(activeShell, "Raw Data Import Error",
							    "Output file not generated: " + destFilePath);
						}
					});
				setImportProgress(100, 1, 0);
				continue;
			}
			
			// Only here is a conversion recorded as done and given its output path.
			fileConversion.setConvertedFilePath(destFilePath);
			exportedFileConversions.add(fileConversion);
		}
		// Adds the full total regardless of what was already reported, so the bar ends complete
		// after the loop finishes or is cancelled.
		monitor.worked(totalSteps);
	}
	
	@Override
    public void setImportProgress(double percentComplete, int nFilesToMerge, int iMergingFile)
    {
		// Folds a merge of several inputs into one percentage: with 2 inputs, 50% through input
		// index 1 gives (50+100)/2 = 75%.
		double adjustedPercentComplete = (percentComplete+(iMergingFile * 100))/nFilesToMerge;
	    // The target is totalSteps times (finished files + fraction of this one) over the file
	    // count; e.g. 1000 steps, 4 files, file 2 at 50% gives (int)(1000*1.5/4) = 375, so with
	    // 250 reported the increment is 125.
	    int increment = (int)(totalSteps*(currentGroup-1 + adjustedPercentComplete/100)/(fileConversions.size()))
	            - currentProgress;
	    // A zero or negative increment, from a lower percentage or integer truncation, is dropped.
	    if (increment > 0)
	    {
		    currentProgress += increment;
		    monitor.worked(increment);
	    }
    }

	
}
