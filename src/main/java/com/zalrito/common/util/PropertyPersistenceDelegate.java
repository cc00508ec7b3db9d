package com.zalrito.common.util;

import java.util.Properties;

/**
 * Where the property managers keep their files: the install directory, the path separator, and
 * loading and saving of one properties file.
 */
public interface PropertyPersistenceDelegate {

	String getInstallDirectory();

	String getFilePathSeparator();

	/**
	 * Returns an empty Properties when the file does not exist.
	 */
	Properties loadProperties(String filePath);

	void saveProperties(String filePath, Properties properties, String comment);
}
