// Stand-in for ncsa.hdf.object.Attribute (hdf-java 2.x, whose native library no registry serves):
// an attribute of a Group, its value read through Debian's hdf.hdf5lib while the file is open.
package ncsa.hdf.object;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;

public class Attribute {

	private final Group group;
	private final String name;

	public Attribute(Group group, String name) {
		this.group = group;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The value as an array over the attribute's dataspace: int[] for integers of up to 4 bytes,
	 * long[] for 8-byte integers, double[] for floating point. Other types throw.
	 */
	public Object getValue() throws HDF5Exception {
		try {
			long aid = H5.H5Aopen_by_name(group.getFile().getFID(), group.getPath(), name,
					HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);
			long tid = -1;
			long sid = -1;
			try {
				tid = H5.H5Aget_type(aid);
				sid = H5.H5Aget_space(aid);
				int count = (int) H5.H5Sget_simple_extent_npoints(sid);
				int typeClass = H5.H5Tget_class(tid);
				long size = H5.H5Tget_size(tid);
				Object value;
				long memType;
				if (typeClass == HDF5Constants.H5T_INTEGER && size <= 4) {
					value = new int[count];
					memType = HDF5Constants.H5T_NATIVE_INT32;
				} else if (typeClass == HDF5Constants.H5T_INTEGER && size == 8) {
					value = new long[count];
					memType = HDF5Constants.H5T_NATIVE_INT64;
				} else if (typeClass == HDF5Constants.H5T_FLOAT) {
					value = new double[count];
					memType = HDF5Constants.H5T_NATIVE_DOUBLE;
				} else {
					throw new HDF5Exception("Unsupported type of attribute " + name);
				}
				H5.H5Aread(aid, memType, value);
				return value;
			} finally {
				if (sid >= 0) {
					H5.H5Sclose(sid);
				}
				if (tid >= 0) {
					H5.H5Tclose(tid);
				}
				H5.H5Aclose(aid);
			}
		} catch (hdf.hdf5lib.exceptions.HDF5Exception e) {
			throw new HDF5Exception("Cannot read attribute " + name, e);
		}
	}
}
