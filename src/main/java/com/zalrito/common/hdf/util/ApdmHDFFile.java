/*
 * Recognises the HDF5 recordings that carry the root FileFormatVersion attribute, turning library
 * errors into an IOException that names the path.
 */
package com.zalrito.common.hdf.util;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import hdf.hdf5lib.exceptions.HDF5Exception;

import java.io.IOException;

public class ApdmHDFFile {

	/**
	 * True when the file is HDF5 and its root carries the FileFormatVersion attribute.
	 */
	public static boolean isApdmHDFFile(String filePath) throws IOException {
		try {
			// Checks the file signature before opening, so a file that is not HDF5 gives false.
			if (!H5.H5Fis_hdf5(filePath)) {
				return false;
			}
			long fid = H5.H5Fopen(filePath, HDF5Constants.H5F_ACC_RDONLY, HDF5Constants.H5P_DEFAULT);
			try {
				return H5.H5Aexists(fid, "FileFormatVersion");
			} finally {
				// Closed in finally, so the handle is released even when the attribute check
				// throws.
				H5.H5Fclose(fid);
			}
		} catch (HDF5Exception e) {
			throw new IOException("Cannot read " + filePath + ": " + e.getMessage(), e);
		}
	}
}
