/*
 * Tests two HDF5 helpers against recordings written by Hdf5Recordings. De-identifying a file must
 * drop the sensor group's ModuleId attribute and a SubjectName attribute on the Time dataset,
 * while keeping the root FileFormatVersion. Recognition needs both a readable HDF5 file and that
 * attribute. The tests open files through the HDF5 library directly and close each handle they
 * open.
 */
package com.zalrito.common.hdf.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApdmHDFUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void deIdentifyFileRemovesModuleIdAndKeepsTheFormatVersion() throws Exception {
		File file = Hdf5Recordings.write(folder.newFile("r.h5"), "SI-000123", 1234, 3);
		// Adds SubjectName on the Time dataset to check that de-identification reaches attributes
		// below the sensor group. The file is closed again before deIdentifyFile opens it.
		long fid = H5.H5Fopen(file.getPath(), HDF5Constants.H5F_ACC_RDWR, HDF5Constants.H5P_DEFAULT);
		long did = H5.H5Dopen(fid, "/Sensors/SI-000123/Time", HDF5Constants.H5P_DEFAULT);
		Hdf5Recordings.attribute(did, "SubjectName", HDF5Constants.H5T_STD_I32LE,
				HDF5Constants.H5T_NATIVE_INT32, new int[] { 7 });
		H5.H5Dclose(did);
		H5.H5Fclose(fid);

		// Works in place on the path: the same file is reopened read-only below to inspect the
		// result.
		ApdmHDFUtils.deIdentifyFile(file.getPath());

		fid = H5.H5Fopen(file.getPath(), HDF5Constants.H5F_ACC_RDONLY, HDF5Constants.H5P_DEFAULT);
		try {
			assertFalse(H5.H5Aexists_by_name(fid, "/Sensors/SI-000123", "ModuleId", HDF5Constants.H5P_DEFAULT));
			assertFalse(H5.H5Aexists_by_name(fid, "/Sensors/SI-000123/Time", "SubjectName",
					HDF5Constants.H5P_DEFAULT));
			assertTrue(H5.H5Aexists(fid, "FileFormatVersion"));
		} finally {
			H5.H5Fclose(fid);
		}
		// The file must still be recognised afterwards, which depends on FileFormatVersion
		// surviving de-identification.
		assertTrue(ApdmHDFFile.isApdmHDFFile(file.getPath()));
	}

	@Test
	public void isApdmHDFFileNeedsHdf5WithTheFormatVersion() throws Exception {
		// A text file with an .h5 name, so recognition cannot rest on the extension alone.
		File text = folder.newFile("notes.h5");
		Files.writeString(text.toPath(), "not HDF5");
		assertFalse(ApdmHDFFile.isApdmHDFFile(text.getPath()));

		File other = folder.newFile("other.h5");
		// A valid but empty HDF5 file has no FileFormatVersion attribute and must be rejected.
		long fid = H5.H5Fcreate(other.getPath(), HDF5Constants.H5F_ACC_TRUNC, HDF5Constants.H5P_DEFAULT,
				HDF5Constants.H5P_DEFAULT);
		H5.H5Fclose(fid);
		assertFalse(ApdmHDFFile.isApdmHDFFile(other.getPath()));
	}
}
