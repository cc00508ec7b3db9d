// Stand-in for ncsa.hdf.object.h5.H5File (hdf-java 2.x, whose native library no registry serves):
// an HDF5 file opened read-only through Debian's hdf.hdf5lib.
package ncsa.hdf.object.h5;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;

public class H5File {

	private final long fid;

	public H5File(String path) throws HDF5Exception {
		try {
			fid = H5.H5Fopen(path, HDF5Constants.H5F_ACC_RDONLY, HDF5Constants.H5P_DEFAULT);
		} catch (hdf.hdf5lib.exceptions.HDF5Exception e) {
			throw new HDF5Exception("Cannot open HDF5 file " + path, e);
		}
	}

	/** The hdf.hdf5lib file identifier. */
	public long getFID() {
		return fid;
	}

	public void close() throws HDF5Exception {
		try {
			H5.H5Fclose(fid);
		} catch (hdf.hdf5lib.exceptions.HDF5Exception e) {
			throw new HDF5Exception("Cannot close HDF5 file", e);
		}
	}
}
