package com.zalrito.common.util;

import java.util.Properties;

/**
 * A store of string properties kept in one file. Values are loaded on first access, changed in
 * memory, and written by saveProperties. A key without a stored value reads as its default.
 */
public abstract class PropertyManagerBase {

	private static PropertyPersistenceDelegate persistenceDelegate;

	/** Stored values, null until first loaded. */
	private Properties properties;

	public static void setPersistenceDelegate(PropertyPersistenceDelegate delegate) {
		persistenceDelegate = delegate;
	}

	protected abstract Properties getDefaultProperties();

	public abstract String getPropertiesFile();

	public abstract String getPropertiesID();

	public String getInstallDirectory() {
		return persistenceDelegate.getInstallDirectory();
	}

	public String getFilePathSeparator() {
		return persistenceDelegate.getFilePathSeparator();
	}

	// Loaded lazily: the delegate is set before the install directory, and so the file path, is
	// known.
	private synchronized Properties getProperties() {
		if (properties == null) {
			properties = persistenceDelegate.loadProperties(getPropertiesFile());
		}
		return properties;
	}

	public String getPropertyValue(String propertyName) {
		String value = getProperties().getProperty(propertyName);
		if (value == null) {
			value = getDefaultProperties().getProperty(propertyName);
		}
		return value;
	}

	public void setPropertyValue(String propertyName, String value) {
		getProperties().setProperty(propertyName, value);
	}

	public boolean getBooleanPropertyValue(String propertyName) {
		return Boolean.parseBoolean(getPropertyValue(propertyName));
	}

	public void setBooleanPropertyValue(String propertyName, boolean value) {
		setPropertyValue(propertyName, String.valueOf(value));
	}

	public void resetPropertyToDefault(String propertyName) {
		String defaultValue = getDefaultProperties().getProperty(propertyName);
		if (defaultValue == null) {
			getProperties().remove(propertyName);
		} else {
			getProperties().setProperty(propertyName, defaultValue);
		}
	}

	/**
	 * Writes the stored values. Does nothing before a delegate is set (Activator.stop can run
	 * first) or before anything was loaded, since then nothing was changed.
	 */
	public synchronized void saveProperties() {
		if (persistenceDelegate == null || properties == null) {
			return;
		}
		persistenceDelegate.saveProperties(getPropertiesFile(), properties, getPropertiesID());
	}
}
