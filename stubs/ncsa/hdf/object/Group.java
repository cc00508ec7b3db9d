// Stand-in for ncsa.hdf.object.Group (hdf-java 2.x, whose native library no registry serves): a
// group of an open H5File, named by its path, whose attributes are listed through Debian's
// hdf.hdf5lib.
package ncsa.hdf.object;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import java.util.ArrayList;
import java.util.List;
import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.h5.H5File;

public class Group {

	private final H5File file;
	private final String path;

	public Group(H5File file, String path) {
		this.file = file;
		this.path = path;
	}

	public H5File getFile() {
		return file;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The group's attributes, in name order.
	 */
	public List<Attribute> getMetadata() throws HDF5Exception {
		List<Attribute> attributes = new ArrayList<>();
		try {
			long oid = H5.H5Oopen(file.getFID(), path, HDF5Constants.H5P_DEFAULT);
			try {
				long count = H5.H5Oget_info(oid).num_attrs;
				for (long i = 0; i < count; i++) {
					String name = H5.H5Aget_name_by_idx(oid, ".", HDF5Constants.H5_INDEX_NAME,
							HDF5Constants.H5_ITER_INC, i, HDF5Constants.H5P_DEFAULT);
					attributes.add(new Attribute(this, name));
				}
			} finally {
				H5.H5Oclose(oid);
			}
		} catch (hdf.hdf5lib.exceptions.HDF5Exception e) {
			throw new HDF5Exception("Cannot list the attributes of " + path, e);
		}
		return attributes;
	}
}
