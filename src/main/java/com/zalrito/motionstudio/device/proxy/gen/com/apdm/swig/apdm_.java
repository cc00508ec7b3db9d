/*
 * Passes each call unchanged to the SDK's static apdm functions. The int-returning methods leave
 * checking the status to the caller, while apdm_set_log_file reports a failure as an
 * APDMException.
 */
package com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig;

import com.zalrito.APDMException;
import com.zalrito.swig.SWIGTYPE_p_double;
import com.zalrito.swig.SWIGTYPE_p_unsigned_char;
import com.zalrito.swig.apdm;
import com.zalrito.swig.apdm_progress_t;

/**
 * Static access to the SDK's native functions; the int results are APDM_Status values.
 */
public class apdm_ {

	/**
	 * Give the same apdm_progress_t to an ImportRawDataProgressMonitor so that a listener sees
	 * this import's progress.
	 */
	public static int apdm_process_raw(String[] sourceFiles, String[] calibrationFiles, int nFilesPerImport,
			String destFile, boolean storeRaw, boolean storeSi, boolean formatHdf, boolean compress,
			char csvDelimiter, apdm_progress_t progress) {
		return apdm.apdm_process_raw(sourceFiles, calibrationFiles, nFilesPerImport, destFile, storeRaw, storeSi,
				formatHdf, compress, csvDelimiter, progress);
	}

	public static int apdm_recalibrate_gyroscopes_from_h5(String h5File, SWIGTYPE_p_unsigned_char block) {
		return apdm.apdm_recalibrate_gyroscopes_from_h5(h5File, block);
	}

	public static int apdm_recalibrate_magnetometers_from_h5(String h5File, double fieldMagnitude,
			SWIGTYPE_p_unsigned_char block, SWIGTYPE_p_double uncalibrated, SWIGTYPE_p_double calibrated,
			int[] numSamples) {
		return apdm.apdm_recalibrate_magnetometers_from_h5(h5File, fieldMagnitude, block, uncalibrated, calibrated,
				numSamples);
	}

	public static void apdm_set_log_file(String path) throws APDMException {
		apdm.apdm_set_log_file(path);
	}

	/**
	 * Declares no checked exception, which is why shutdown can call it last without a try block
	 * around it.
	 */
	public static void apdm_close_log_file() {
		apdm.apdm_close_log_file();
	}
}
