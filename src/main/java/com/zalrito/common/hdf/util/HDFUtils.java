/*
 * Thin helpers over the HDF object library: create an H5File for a path, wrap its root group, and
 * find one of a group's attributes by name.
 */
package com.zalrito.common.hdf.util;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.Attribute;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class HDFUtils {

	public static H5File openFileReadOnly(String filePath) throws HDF5Exception {
		return new H5File(filePath);
	}

	public static Group getRoot(H5File file) {
		return new Group(file, "/");
	}

	/**
	 * Returns the group's attribute of that name, or null when it has none.
	 */
	public static Attribute getAttributeForGroup(Group group, String name) throws HDF5Exception {
		// Scans the group's attribute list in order and returns the first whose name matches
		// exactly, with case counting.
		for (Attribute attribute : group.getMetadata()) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}
}
