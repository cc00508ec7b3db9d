/*
 * write builds each file in one pass. It truncates the file, adds the root FileFormatVersion 5,
 * then the /Sensors group and one group named by caseId carrying ModuleId. Below that it writes a
 * one-dimensional Time dataset and a samples-by-3 dataset per signal. Tests also call attribute
 * and dataset to add items to files they hold open. Each of these closes the dataspace and object
 * it creates, leaving loc to the caller.
 */
package com.zalrito.common.hdf.util;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

import java.io.File;

/**
 * Writes small recordings in the HDF5 layout of the README for the tests: one sensor, sample i at
 * time 1000 * i, axis a of the accelerometer i + a / 10, gyroscope 100 + that, magnetometer 200 +
 * that.
 */
public class Hdf5Recordings {

	/**
	 * The default property list, passed for every property-list argument of the create and write
	 * calls.
	 */
	static final long P = HDF5Constants.H5P_DEFAULT;

	public static File write(File file, String caseId, long moduleId, int samples) {
		long fid = H5.H5Fcreate(file.getPath(), HDF5Constants.H5F_ACC_TRUNC, P, P);
		attribute(fid, "FileFormatVersion", HDF5Constants.H5T_STD_I32LE, HDF5Constants.H5T_NATIVE_INT32,
				new int[] { 5 });
		// The parent group is created, and closed at once, before the sensor group nested under
		// it.
		H5.H5Gclose(H5.H5Gcreate(fid, "/Sensors", P, P, P));
		long gid = H5.H5Gcreate(fid, "/Sensors/" + caseId, P, P, P);
		attribute(gid, "ModuleId", HDF5Constants.H5T_STD_I64LE, HDF5Constants.H5T_NATIVE_INT64,
				new long[] { moduleId });
		long[] time = new long[samples];
		for (int i = 0; i < samples; i++) {
			time[i] = 1000L * i;
		}
		dataset(gid, "Time", HDF5Constants.H5T_STD_I64LE, HDF5Constants.H5T_NATIVE_INT64,
				new long[] { samples }, time);
		String[] names = { "Accelerometer", "Gyroscope", "Magnetometer" };
		for (int s = 0; s < names.length; s++) {
			// Row-major storage: element (i, a) sits at i * 3 + a, matching the dims {samples, 3}.
			double[] values = new double[samples * 3];
			for (int i = 0; i < samples; i++) {
				for (int a = 0; a < 3; a++) {
					// For example, s = 1 (gyroscope), i = 2 and a = 1 give 100 + 2 + 0.1 = 102.1.
					values[i * 3 + a] = 100 * s + i + a / 10.0;
				}
			}
			dataset(gid, names[s], HDF5Constants.H5T_IEEE_F64LE, HDF5Constants.H5T_NATIVE_DOUBLE,
					new long[] { samples, 3 }, values);
		}
		H5.H5Gclose(gid);
		H5.H5Fclose(fid);
		return file;
	}

	static void attribute(long loc, String name, long fileType, long memType, Object value) {
		// Every attribute has a single element, so value must be a one-element array of memType.
		long sid = H5.H5Screate_simple(1, new long[] { 1 }, null);
		long aid = H5.H5Acreate(loc, name, fileType, sid, P, P);
		H5.H5Awrite(aid, memType, value);
		H5.H5Aclose(aid);
		H5.H5Sclose(sid);
	}

	static void dataset(long loc, String name, long fileType, long memType, long[] dims, Object data) {
		long sid = H5.H5Screate_simple(dims.length, dims, null);
		long did = H5.H5Dcreate(loc, name, fileType, sid, P, P, P);
		// H5S_ALL for both memory and file space writes the whole dataset in one call, so data
		// must hold exactly the product of dims values.
		H5.H5Dwrite(did, memType, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, P, data);
		H5.H5Dclose(did);
		H5.H5Sclose(sid);
	}
}
