package com.zalrito.motionstudio;

import com.zalrito.common.util.Log;
import com.zalrito.common.util.PropertyPersistenceDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the property stores as plain properties files on the local file system, relative to the
 * install directory that Application hands to the Activator.
 */
public class RcpPropertyPersistenceDelegate implements PropertyPersistenceDelegate {

	@Override
	public String getInstallDirectory() {
		// Read at call time: Application sets the install directory after registering this delegate.
		return Activator.getInstallDirectory();
	}

	@Override
	public String getFilePathSeparator() {
		return File.separator;
	}

	@Override
	public Properties loadProperties(String filePath) {
		Properties properties = new Properties();
		File file = new File(filePath);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				Log.getInstance().logError("Could not read properties file " + filePath, e);
			}
		}
		return properties;
	}

	@Override
	public void saveProperties(String filePath, Properties properties, String comment) {
		File file = new File(filePath);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, comment);
		} catch (IOException e) {
			Log.getInstance().logError("Could not write properties file " + filePath, e);
		}
	}
}
