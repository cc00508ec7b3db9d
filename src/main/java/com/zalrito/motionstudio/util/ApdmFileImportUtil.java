package com.zalrito.motionstudio.util;

import cc.alcina.framework.common.client.util.DatePair;

import com.zalrito.common.jvm.util.ApdmFile;
import com.zalrito.common.util.Log;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.apdm_;
import com.zalrito.motionstudio.models.ApdmFileUtil;
import com.zalrito.swig.APDM_Status;
import com.zalrito.swig.apdm_file_conversion_parameter_t;
import com.zalrito.swig.apdm_orientation_model_t;
import com.zalrito.swig.apdm_progress_t;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class ApdmFileImportUtil {

	public enum FileFormatState {
		V1,		
		V2,		
		BOTH,	// Mixed format
		NIETHER	// Zero files 
	};

	/**
	 * Converts the given raw APDM files into a single HDF5 file.
	 * @return the status returned by the conversion
	 */
	public static int convertApdmFiles( 
			String[] importGroup, 
			BigInteger startSync, BigInteger endSync,
			String destinationFolderPath, 
			String destinationFilePath,
			boolean storeRaw, 
			boolean includeSIData, 
			boolean includeFilteredData,
			boolean compress,
			boolean unsynchronized,
			apdm_progress_t progress) {

		// Make sure the destination folder exists before converting
		new File (destinationFolderPath).mkdirs();
		assert ( new File(destinationFolderPath).exists() );
		
		apdm_file_conversion_parameter_t conversionParameters = new apdm_file_conversion_parameter_t();

		// Set up apdm file conversion parameters
		apdm_.apdm_initialize_file_conversion_parameters( conversionParameters );
		conversionParameters.setFiles_to_convert(importGroup);
		conversionParameters.setNFiles(importGroup.length);
		conversionParameters.setFile_out(destinationFilePath);
		conversionParameters.setStore_raw(storeRaw);
		conversionParameters.setStore_si(includeSIData);
		conversionParameters.setStore_filtered(includeFilteredData);
		conversionParameters.setFormat_hdf(true);
		conversionParameters.setCompress(compress);    
		conversionParameters.setProgress(null);
		conversionParameters.setSync_start(startSync);
		conversionParameters.setSync_end(endSync);
		conversionParameters.setStore_unsynchronized(unsynchronized);
		conversionParameters.setProgress(progress);
		String timeZoneId = TimeZone.getDefault().getID();
		conversionParameters.setTimezone_string(timeZoneId);
		conversionParameters.setOrientation_model(apdm_orientation_model_t.APDM_ORIENTATION_MODEL_AUTO_SELECT);

		// Actual file conversion to hdf5 here
		final int r = apdm_. apdm_process_raw3(  conversionParameters );

		apdm_.apdm_release_conversion_parameters(conversionParameters);

		return r;
	}

	public static FileFormatState getFileFormat( List<ApdmFile> apdmFiles ) {

		if ( apdmFiles.size() == 0 ) {
			return FileFormatState.NIETHER;
		}

		int nV1 = 0;
		int nV2 = 0;

		for (ApdmFile file : apdmFiles)  { 
			if ( file.isV2() ) {
				nV2++;
			} else {
				nV1++;
			}
		}
		
		if ( nV1 > 0 && nV2 > 0 ) {
			return FileFormatState.BOTH;
		}
		if ( nV1 > 0 ) {
			return FileFormatState.V1;
		}

		return FileFormatState.V2;
	}

	public static List<ApdmFile> getNewFilesAvailableOnSensors( File apdmDrive ) {

		String importPath = Activator.getInstallDirectory() + "import";

		// get all apdmFiles available on the drive
		final List<ApdmFile> filesOnSensor = ApdmFileUtil.getApdmFilesFromFolder( apdmDrive, false, null );

		// only keep files that have neither been imported nor marked as deleted
		return filesOnSensor.stream()
				.filter( d -> {
					File dest = new File( importPath + File.separator + d.getName() ); 
					File deletedDest = new File( importPath + File.separator + d.getName().substring(0,d.getName().length()-4)+"deleted" ); 

					return (!dest.exists() && !deletedDest.exists() );  
				} )
				.collect( Collectors.toList() );
	}

	/**
	 * @param apdmFiles - should only be called with a set of V1 titles or V2 files not mixed types
	 */
	public static StartAndEndTimes getStartAndEndTimes( List<ApdmFile> apdmFiles ) {

	    StartAndEndTimes times = new StartAndEndTimes();

		final Comparator<ApdmFile> comparator = Comparator.comparing( ApdmFile::getStartDate);

		// Needs to be sorted to determine the correct start and end times
		Collections.sort(apdmFiles , comparator.reversed() );

		// ignore files whose start date is not after 1871
		final List<ApdmFile> filteredFiles = new ArrayList<ApdmFile>();
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 1871);
		final Date cutoff = cal.getTime();

		for (ApdmFile apdmFile : apdmFiles) {
			if ( apdmFile.getStartDate().after(cutoff) ) {
				filteredFiles.add(apdmFile);
			}
		}

		final int nFiles = filteredFiles.size();
		if ( nFiles == 0 )  {
			return times;
		}

		final BigInteger[] firstSample = new BigInteger[1];
		final BigInteger[] lastSample = new BigInteger[1];    

		final String[] filesIn = new String[nFiles];
		for (int i = 0; i < nFiles; i++ ) {
			filesIn[i] = filteredFiles.get(i).getAbsolutePath();
		}

		// for a single file, use its own start and end times
		if ( nFiles == 1 ) {
			final ApdmFile f = filteredFiles.get(0);            
			times.setStartSync( new BigInteger(String.valueOf((long)(f.getStartDate().getTime()*2.56))) );
			times.setEndSync( new BigInteger(String.valueOf((long)(f.getEndDate().getTime()*2.56))) );
			times.setStartEpoch(f.getStartDate().getTime());
			times.setEndEpoch(f.getEndDate().getTime());
			return times;
		}

		final DatePair overlapTimes = ApdmFile.getOverlapTimes(filteredFiles);

		// If there is no overlap between all of the files, just download all contents
		if (overlapTimes == null)  {
			times.setStartSync(new BigInteger("0"));
			times.setEndSync(new BigInteger("0"));
			return times;
		}

		// If there are more than one actigraphy files selected, there should also be no syncing
		final long actigraph_file_count = filteredFiles.stream()
				.filter( f -> f.isActigraphyRecording() )
				.count();

		if ( actigraph_file_count > 1 ) {
			times.setStartSync( new BigInteger("0") );
			times.setEndSync( new BigInteger("0") );
			return times;
		}

		// At least some overlap exists, so look up the first and last common samples
		final int syncLoc = 1; 

		int r = apdm_.apdm_find_first_and_last_common_samples( filesIn, nFiles, firstSample, lastSample, syncLoc );

		// If that fails with syncLoc set, retry with it unset
		if ( r != 0 ) {

			Log.getInstance().logWarning("Bad status parsing logged recordings with syncLoc set: " + r 
					+ "  " + APDM_Status.swigToEnum(r));

			r = apdm_.apdm_find_first_and_last_common_samples(filesIn, nFiles, firstSample, lastSample, 0);
			if ( r != 0 ) {
				Log.getInstance().logError("Bad status parsing logged recordings with syncLoc unset: " + r 
						+ "  " + APDM_Status.swigToEnum(r) );
				times.setStartSync( new BigInteger("0") );
				times.setEndSync( new BigInteger("0") );
				return times;
			}
		}

		if ( ApdmFileImportUtil.getFileFormat(filteredFiles) == FileFormatState.V2 ) {
			times.setStartSync( new BigInteger( 
					String.valueOf((long)(Double.valueOf(firstSample[0].longValue()).doubleValue()*2.56/1000)) ) );
			times.setEndSync( new BigInteger( 
					String.valueOf((long)(Double.valueOf(lastSample[0].longValue()).doubleValue()*2.56/1000)) ) );
			times.setStartEpoch( (long)(Double.valueOf(firstSample[0].longValue()).doubleValue()/1000) );
			times.setEndEpoch( (long)(Double.valueOf(lastSample[0].longValue()).doubleValue()/1000) );
		} else {
		    times.setStartSync(firstSample[0]);
	        times.setEndSync(lastSample[0]);
	        times.setStartEpoch( apdm_.apdm_epoch_access_point_to_epoch_millisecond(times.getStartSync()).longValue() );
	        times.setEndEpoch( apdm_.apdm_epoch_access_point_to_epoch_millisecond(times.getEndSync()).longValue() );
		}
		return times;

	}
}
