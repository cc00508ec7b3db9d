package com.zalrito.motionstudio.progress;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.apdm_;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.LocaleUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * This class converts the selected HDF files in to CSV
 */
public class ConvertHdfToCsvProgress implements IRunnableWithProgress {

	/**
	 * Return status
	 */
	ReturnStatus returnStatus;
	
	/**
	 * The list of HDF files to be converted
	 */
	ArrayList<File> hdfFiles;
	
	/**
	 * The character used to separate columns in the CSV file
	 */
	char csvDelimiter = LocaleUtil.getLocaleListSeparator();

	/**
	 * Constructor
	 * 
	 * @param returnStatus
	 *            The return status
	 * @param hdfFiles
	 *            The files to be converted to CSV
	 */
	public ConvertHdfToCsvProgress(ReturnStatus returnStatus, ArrayList<File> hdfFiles) {
		this.returnStatus = returnStatus;
		this.hdfFiles = hdfFiles;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		monitor.beginTask("Converting selected HDF files to CSV format", IProgressMonitor.UNKNOWN);

		String errorString = "";
		
		for (File file : hdfFiles) {
			monitor.subTask("Reprocessing " + file.getName());
			String hdfFilePath = file.getAbsolutePath();
			// The extension is swapped in place, so /data/trial.h5 becomes /data/trial.csv; a path
			// with no '.' makes substring throw.
			String csvFilePath = hdfFilePath.substring(0, hdfFilePath.lastIndexOf('.'))+".csv";
			int r = apdm_.apdm_convert_h5_to_csv(hdfFilePath, csvFilePath, csvDelimiter);
			// A non-zero result marks only this file as failed; the remaining files are still
			// converted.
			if (r != 0) {
				errorString +=" \u2022 "+file.getName()+"\n";
			} else {
				Console.writeToLogConsole("Converted " + hdfFilePath+" to "+csvFilePath);
			}
		}
		// Files that converted are kept; the status fails if any single file did not convert.
		if (!errorString.isEmpty()) {
					errorString = "Errors encountered converting the following HDF files to CSV format: \n\n"+errorString;
					returnStatus.setFailure(errorString);
		}
		monitor.done();

	}

}
