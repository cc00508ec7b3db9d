/*
 * Converts one logged recording's time span into an output file, then writes the recording's
 * annotations and notes into that file. A progress dialog first gathers the candidate source
 * files. Those whose span contains the recording are kept and shown to the user for confirmation.
 * The start and end times become sync values that depend on the source format, and a second
 * progress dialog runs the conversion. Results and problems reach the caller only through the
 * passed ReturnStatus, whose return object carries the converted files back from the conversion
 * step.
 */
package com.zalrito.motionstudio.util;

import com.zalrito.APDMException;
import com.zalrito.common.hdf.util.HDFUtils;
import com.zalrito.common.jvm.util.ApdmFile;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.models.FileConversion;
import com.zalrito.motionstudio.models.LoggedAnnotation;
import com.zalrito.motionstudio.models.LoggedRecording;
import com.zalrito.motionstudio.progress.ConvertRawDataProgress;
import com.zalrito.motionstudio.progress.GetApdmFilesForConversionProgress;
import com.zalrito.motionstudio.views.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5Datatype;
import ncsa.hdf.object.h5.H5File;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class LoggedRecordingUtil 
{

	/**
	 * Every problem is reported by setting returnStatus and returning early. If the user declines
	 * the confirmation dialog, returnStatus is left unchanged. The shell argument owns the
	 * conversion progress dialog, while the confirmation dialog uses the active workbench window.
	 */
	public static void convertRecording(ReturnStatus returnStatus, LoggedRecording loggedRecording, Shell shell, String destFolderPath)
	{
		// These are fixed settings handed to the FileConversion below: merging is on, and the case
		// ID and label options are off.
		boolean mergeData = true;
		boolean includeCaseID = false;
		boolean includeLabel = false;
		String fileName = loggedRecording.getFileName();
		
		// get list of available files to process
		List<ApdmFile> apdmFiles = null;
		try 
		{
			// This opens its own cancelable progress dialog. Any failure or cancel there ends this
			// call with a failure status.
			apdmFiles = GetApdmFilesForConversion();
		} 
		catch (APDMException e) 
		{
			returnStatus.setFailure("Error encountered locating logged recordings");
			return;
		}
		
		// Locate the file(s) that cover the recording's time span.
		List<ApdmFile> sourceFiles = new ArrayList<ApdmFile>();
		for(ApdmFile apdmFile : apdmFiles)
		{
			if(apdmFile.containsDuration(loggedRecording.getStartEpoch(), loggedRecording.getEndEpoch()))
			{
				sourceFiles.add(apdmFile);
			}
		}

		if(sourceFiles.isEmpty()) 
		{
			returnStatus.setWarning("No logged data matches the time span you are attempting to extract. Dock your sensors and try again to ensure that logged data has been copied over to your computer.");
			return;
		}
		
		Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		String message = "Found logged recordings from the following Opals that match the time span you are attempting to extract:\n\n";
		for(ApdmFile file : sourceFiles) 
		{
			message += file.getCaseIdString() + " : " + file.getLabel() + "\n";
		}
		boolean confirmed = MessageDialog.openConfirm(activeShell, "Convert Logged Recordings", message);
		if(!confirmed) 
		{
			return;
		}
		
		// Convert the data
		FileConversion fileConversion = null;
		
		BigInteger startSync;
		BigInteger endSync;
		// The sync values depend on the format of the matched files. For V1, each epoch is
		// multiplied by 2.56 and rounded, so 100.0 becomes 256. Otherwise it is multiplied by 1000
		// and rounded, so 100.0004 becomes 100000. The rounded long reaches BigInteger through its
		// decimal string.
		if(ApdmFileImportUtil.getFileFormat(sourceFiles) == ApdmFileImportUtil.FileFormatState.V1) 
		{
			startSync = new BigInteger(String.valueOf(Math.round(loggedRecording.getStartEpoch() * 2.56)));
			endSync = new BigInteger(String.valueOf(Math.round(loggedRecording.getEndEpoch() * 2.56)));
	
		}
		else
		{
			startSync = new BigInteger(String.valueOf(Math.round(loggedRecording.getStartEpoch() * 1000.0)));
			endSync = new BigInteger(String.valueOf(Math.round(loggedRecording.getEndEpoch() * 1000.0)));
		}
		
		try 
		{
			fileConversion = new FileConversion();
			fileConversion.setSourceFiles(sourceFiles);
			fileConversion.setFileName(fileName);
			fileConversion.setIncludeCaseID(includeCaseID);
			fileConversion.setIncludeLabel(includeLabel);
			fileConversion.setStartSync(startSync);
			fileConversion.setEndSync(endSync);
			fileConversion.setMergeData(mergeData);
			fileConversion.setFileFormat(ApdmFileImportUtil.getFileFormat(sourceFiles));
			
			List<FileConversion> fileConversions = new ArrayList<FileConversion>();
			fileConversions.add(fileConversion);

			ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);
			ConvertRawDataProgress convertRawDataProgress = new ConvertRawDataProgress(returnStatus, shell, fileConversions, destFolderPath);
			// Declining to overwrite existing files marks returnStatus failed; nothing is converted.
			if(returnStatus.failure())
			{
				return;
			}
			// The dialog forks the work onto a worker thread with no cancel button, and run blocks
			// until the work ends. Any exception from setup or from the run is logged and fails
			// the status.
			pmd.run(true, false, convertRawDataProgress);
		}
		catch (Exception e) 
		{
			returnStatus.setFailure("Exception encountered converting logged data", e);
			LoggingUtil.logEntry(Status.ERROR, "com.zalrito.motionstudio", "", e);
			return;
		}

		// The conversion progress stores the list of converted file conversions as the return
		// object.
		@SuppressWarnings("unchecked")
		List<FileConversion> convertedFiles = (List<FileConversion>)returnStatus.getReturnObject();
		if(convertedFiles.isEmpty()) 
		{
			returnStatus.setFailure("An unspecified error was encountered converting your logged data");	
			LoggingUtil.logError("Conversion of logged data failed");
			return;
		}

		H5File h5File = null;
		
		try{
			// Annotations and notes are written in separate try blocks, so a failure in one still
			// lets the other run; a later failure replaces the earlier status message. The finally
			// block closes the file either way, and the navigator is refreshed even after a write
			// failure.
			h5File = HDFUtils.openFileReadWrite(convertedFiles.get(0).getConvertedFilePath());

			try{
				writeAnnotations(h5File, loggedRecording.getLoggedAnnotations());
			}catch(Exception e){
				returnStatus.setFailure("An error was encountered while writing annotations to your HDF file.");
				LoggingUtil.logError("Conversion of logged data failed");
			}
			
			try{
				HDFUtils.setAttribute(h5File, "/", "Notes", loggedRecording.getNotes());
			}catch(Exception e){
				returnStatus.setFailure("An error was encountered while writing notes to your HDF file.");
				LoggingUtil.logError("Conversion of logged data failed");
			}
		}finally{
			try
			{
				if(h5File != null)
				{
					h5File.close();
				}
			}
			catch (Exception e){
				returnStatus.setFailure("An error was encountered while writing annotations to your HDF file.");
				LoggingUtil.logError("Conversion of logged data failed");
			}
		}
		
		ViewUtil.refreshNavigator();
	}
	

	/**
	 * Failures or interruption, such as a cancel, during the lookup are thrown as an APDMException.
	 */
	@SuppressWarnings("unchecked")
	protected static List<ApdmFile> GetApdmFilesForConversion() throws APDMException
	{
		// The progress runnable fills this status, and its return object, holding the found files,
		// is cast and returned once run completes.
		ReturnStatus status = new ReturnStatus();
		Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		try {
			new ProgressMonitorDialog(activeShell).run(true, true, new GetApdmFilesForConversionProgress(status));
		} catch (InvocationTargetException | InterruptedException e) {
			throw new APDMException("Error encountered locating logged recordings", e);
		}

		return (List<ApdmFile>)status.getReturnObject();
	}
	
	
	/*
	 * Writes annotations stored in a List of LoggedAnnotation's to a given HDF5 file.
	 */
	@SuppressWarnings("deprecation")
	public static void writeAnnotations(H5File h5File, List<LoggedAnnotation> annotations) throws Exception
	{
		
		// An empty list writes nothing and leaves any existing Annotations dataset untouched.
		int nAnnotations = annotations.size();
		if(nAnnotations == 0)
		{
			return;
		}
		// Each annotation's text is stored in a fixed-size string member of this many bytes.
		int MAX_STR_LEN = 2048;
		
		Group pgroup = null;
		long[] timeStamps = new long[nAnnotations];
		long[] sensorIds = new long[nAnnotations];
		String[] annotationText = new String[nAnnotations];
		// The dataset shape is one row per annotation by one column, so three annotations give {3,
		// 1}.
		long[] DIMs = { nAnnotations, 1 }; 
		
		for(int i=0; i < nAnnotations; ++i)
		{
			timeStamps[i] = annotations.get(i).getEpochTime();
			annotationText[i] = annotations.get(i).getValue();
		}
	    
		try{
			pgroup = (Group)h5File.get( "/" );	
		}catch(Exception e){
			e.printStackTrace();
		}
		
	    // The column arrays are added in the same order as the member names and datatypes below:
	    // time, sensor ID, text.
	    Vector<Object> data = new Vector<Object>();
	    data.add(0, timeStamps);
	    data.add(1, sensorIds);
	    data.add(2, annotationText);
	    
	    Dataset annotationDataSet = HDFUtils.findDatasetInGroup(pgroup, "Annotations");
	    
	    // An existing Annotations dataset in the root group is deleted first, so the dataset
	    // created below replaces it.
	    if(annotationDataSet != null){
	    	h5File.delete(annotationDataSet);
	    }

	    // define datatypes for the members
	    H5Datatype[] datatypes = new H5Datatype[3];
	    String[] mnames = new String[]{ "Time", "Sensor ID", "Annotation" };
	    datatypes[0] = new H5Datatype(Datatype.CLASS_INTEGER, 8, Datatype.NATIVE, Datatype.NATIVE); //64bit signed int (time)
	    datatypes[1] = new H5Datatype(Datatype.CLASS_INTEGER, 8, Datatype.NATIVE, Datatype.NATIVE); //64bit signed int (sensorids)
	    // The creation call passes null for the maximum dims, the chunk sizes and the member
	    // sizes, and 9 as the gzip level.
	    datatypes[2] = new H5Datatype(Datatype.CLASS_STRING, MAX_STR_LEN, Datatype.NATIVE, Datatype.NATIVE);
	    
	    // create the dataset 
	    h5File.createCompoundDS("/Annotations", 
	    		pgroup, 
	    		DIMs, 
	    		null, 
	    		null, 
	    		9,
	    		mnames, 
	    		datatypes,
	    		null,
	    		data);
	}
}
