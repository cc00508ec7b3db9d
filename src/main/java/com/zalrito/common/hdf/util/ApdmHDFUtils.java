package com.zalrito.common.hdf.util;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import hdf.hdf5lib.exceptions.HDF5Exception;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ApdmHDFUtils {

	/**
	 * Strips identifying data from the file in place: every attribute of every group and dataset
	 * (module ids, subject details and the like) is deleted, except the root's FileFormatVersion,
	 * which readers need to recognise the file.
	 */
	public static void deIdentifyFile(String filePath) throws IOException {
		try {
			long fid = H5.H5Fopen(filePath, HDF5Constants.H5F_ACC_RDWR, HDF5Constants.H5P_DEFAULT);
			try {
				deIdentifyObject(fid, "/");
			} finally {
				H5.H5Fclose(fid);
			}
		} catch (HDF5Exception e) {
			throw new IOException("Cannot de-identify " + filePath + ": " + e.getMessage(), e);
		}
	}

	// Deletes the object's attributes, then those of its members when it is a group.
	private static void deIdentifyObject(long fid, String path) {
		long oid = H5.H5Oopen(fid, path, HDF5Constants.H5P_DEFAULT);
		try {
			List<String> names = new ArrayList<String>();
			long attributeCount = H5.H5Oget_info(oid).num_attrs;
			for (long i = 0; i < attributeCount; i++) {
				names.add(H5.H5Aget_name_by_idx(oid, ".", HDF5Constants.H5_INDEX_NAME,
						HDF5Constants.H5_ITER_INC, i, HDF5Constants.H5P_DEFAULT));
			}
			for (String name : names) {
				if (!(path.equals("/") && name.equals("FileFormatVersion"))) {
					H5.H5Adelete(oid, name);
				}
			}

			if (H5.H5Oget_info(oid).type == HDF5Constants.H5O_TYPE_GROUP) {
				long memberCount = H5.H5Gget_info(oid).nlinks;
				for (long i = 0; i < memberCount; i++) {
					String name = H5.H5Lget_name_by_idx(oid, ".", HDF5Constants.H5_INDEX_NAME,
							HDF5Constants.H5_ITER_INC, i, HDF5Constants.H5P_DEFAULT);
					deIdentifyObject(fid, (path.equals("/") ? "/" : path + "/") + name);
				}
			}
		} finally {
			H5.H5Oclose(oid);
		}
	}
}
