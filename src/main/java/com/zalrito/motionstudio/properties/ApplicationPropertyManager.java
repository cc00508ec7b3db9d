/*
 * Holds application-wide settings in a properties file under the install directory, reached
 * through one shared instance obtained with getInstance. The key constants name the settings, and
 * getDefaultProperties gives the value each setting has when it is not yet stored. isEnabled reads
 * a setting as a switch whose on value is the word "enabled".
 */
package com.zalrito.motionstudio.properties;

import com.zalrito.common.util.PropertyManagerBase;

import java.util.Properties;

/**
 * Application wide properties (not workspace).
 */
public class ApplicationPropertyManager extends PropertyManagerBase {

	/**
	 * Created on the first getInstance call and returned unchanged on every later call.
	 */
	protected static ApplicationPropertyManager instance;

	static String propertiesFile = "application.properties";
	static String propertiesID = "com.zalrito.motionstudio.application";

	public static final String LAST_WORKSPACES = "last_workspaces";

	public static final String REMEMBER_WORKSPACE = "remember_workspace";
	public static final String WORKSPACE_DIR = "workspace_dir";
	public static final String LICENSE_SERVER_URL = "license_server_url";
	public static final String EULA_ACCEPTED = "eula_accepted";
	public static final String IMPORT_FOLDER = "import_folder";
	public static final String ENABLE_LOCAL_AV = "enable_local_av";
	public static final String RESEARCH_RELEASE = "research_release";

	public static final String CUSTOM_P2_UPDATE_SITE = "custom_p2_update_site";
	public static final String DELETE_SNAP_FILES = "delete_snap_files";
	public static final String STARTUP_MESSAGE_ACCEPT_MD5_HASH = "startup_message_accept_md5_hash";

	public static ApplicationPropertyManager getInstance() {
		if (instance == null) {
			instance = new ApplicationPropertyManager();
		}
		return instance;
	}

	@Override
	protected Properties getDefaultProperties() {
		Properties properties = new Properties();
		properties.setProperty(LAST_WORKSPACES, "");
		properties.setProperty(REMEMBER_WORKSPACE, "true");
		properties.setProperty(WORKSPACE_DIR, "");
		properties.setProperty(LICENSE_SERVER_URL, "");
		// This key has no constant, so code reading it must spell out the literal name.
		properties.setProperty("configured_hardware_type", "");
		properties.setProperty(EULA_ACCEPTED, "false");
		properties.setProperty(IMPORT_FOLDER, "");

		// Stored as the word "disabled", so isEnabled(ENABLE_LOCAL_AV) stays false until the value
		// becomes "enabled". Note that isEnabled on a key stored as "true" also gives false, since
		// only "enabled" counts as on.
		properties.setProperty(ENABLE_LOCAL_AV, "disabled");
		properties.setProperty(RESEARCH_RELEASE, "false");
		properties.setProperty(CUSTOM_P2_UPDATE_SITE, "");
		properties.setProperty(DELETE_SNAP_FILES, "true");
		properties.setProperty(STARTUP_MESSAGE_ACCEPT_MD5_HASH, "");
		return properties;
	}

	@Override
	public String getPropertiesFile() {
		// Joins the install directory, the separator and the file name. For example, install
		// directory D gives D followed by the separator and application.properties.
		return getInstallDirectory() + getFilePathSeparator() + propertiesFile;
	}

	@Override
	public String getPropertiesID() {
		return propertiesID;
	}

	public boolean isEnabled(String propertyName) {
		// Reads through getInstance rather than this object. The comparison is exact and
		// case-sensitive: "enabled" gives true, while "Enabled" or "true" gives false.
		return getInstance().getPropertyValue(propertyName).equals("enabled");
	}
}
