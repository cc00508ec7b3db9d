// Stand-in for ncsa.hdf.hdf5lib.exceptions.HDF5Exception (hdf-java 2.x, whose native library no
// registry serves): the checked exception of the ncsa.hdf stand-in, wrapping the errors of
// Debian's hdf.hdf5lib.
package ncsa.hdf.hdf5lib.exceptions;

public class HDF5Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public HDF5Exception(String message, Throwable cause) {
		super(message, cause);
	}

	public HDF5Exception(String message) {
		super(message);
	}
}
