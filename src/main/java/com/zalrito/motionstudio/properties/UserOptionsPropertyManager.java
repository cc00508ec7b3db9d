/*
 * Keeps on/off user options in a file in the install directory, using the same PropertyManagerBase
 * overrides as the workspace properties. isEnabled counts an option as on only when its value is
 * exactly "enabled".
 */
package com.zalrito.motionstudio.properties;

import com.zalrito.common.util.PropertyManagerBase;

import java.util.Properties;

/**
 * Options the user turns on or off ("enabled"/"disabled"), shared by all workspaces.
 */
public class UserOptionsPropertyManager extends PropertyManagerBase {

	protected static UserOptionsPropertyManager instance;

	static String propertiesFile = "user_options.properties";
	static String propertiesID = "com.zalrito.motionstudio.useroptions";

	public static final String MOBILITY_LAB_USE_EXTERNAL_ID = "MOBILITY_LAB_USE_EXTERNAL_ID";

	public static UserOptionsPropertyManager getInstance() {
		if (instance == null) {
			instance = new UserOptionsPropertyManager();
		}
		return instance;
	}

	@Override
	protected Properties getDefaultProperties() {
		Properties properties = new Properties();
		properties.setProperty(MOBILITY_LAB_USE_EXTERNAL_ID, "disabled");
		return properties;
	}

	@Override
	public String getPropertiesFile() {
		// Plain concatenation: the install directory string must end in a separator.
		return getInstallDirectory() + propertiesFile;
	}

	@Override
	public String getPropertiesID() {
		return propertiesID;
	}

	public boolean isEnabled(String propertyName) {
		// Any value other than exactly "enabled", such as "Enabled" or "true", counts as off.
		return getPropertyValue(propertyName).equals("enabled");
	}
}
