/*
 * Supplies the workspace-level settings to PropertyManagerBase through three overrides: a table of
 * defaults, a file path inside the current workspace folder, and an id. getInstance creates a
 * single instance on first use and returns that same instance afterwards.
 */
package com.zalrito.motionstudio.properties;

import com.zalrito.common.util.PropertyManagerBase;

import java.io.File;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;

/**
 * Workspace properties, kept in the instance location (the workspace folder).
 */
public class PropertyManager extends PropertyManagerBase {

	protected static PropertyManager instance;

	static String propertiesFile = "motionstudio.properties";
	static String propertiesID = "com.zalrito.motionstudio.workspace";

	public static final String HARDWARE_STATE = "hardware_state";
	public static final String CONFIGURATION_ACTIVE = "configuration_active";
	public static final String RECORDING_MODE = "recording_mode";
	public static final String CONTEXT_DUMP_FILE = "context_dump_file";
	public static final String LOGGING_LEVEL = "logging_level";
	public static final String DATA_FOLDER = "data_folder";

	/**
	 * The instance is created on the first call and reused by every later call.
	 */
	public static PropertyManager getInstance() {
		if (instance == null) {
			instance = new PropertyManager();
		}
		return instance;
	}

	@Override
	protected Properties getDefaultProperties() {
		Properties properties = new Properties();
		// "V1" marks first-generation hardware; anything else is treated as V2.
		properties.setProperty(HARDWARE_STATE, "V2");
		properties.setProperty(CONFIGURATION_ACTIVE, "false");
		properties.setProperty(RECORDING_MODE, "Synchronized Streaming");
		// The install directory and file name are joined with no separator, so the directory
		// string must end in one for context.xml to land inside it.
		properties.setProperty(CONTEXT_DUMP_FILE, getInstallDirectory() + "context.xml");
		properties.setProperty(LOGGING_LEVEL, "Warning");
		// Comma separated workspace paths, the current working folder first.
		properties.setProperty(DATA_FOLDER, "");
		return properties;
	}

	@Override
	public String getPropertiesFile() {
		// The instance location is the folder the workbench uses as its workspace, so each
		// workspace gets its own motionstudio.properties.
		String workspacePath = Platform.getInstanceLocation().getURL().getPath();
		return new File(workspacePath, propertiesFile).getPath();
	}

	@Override
	public String getPropertiesID() {
		return propertiesID;
	}
}
