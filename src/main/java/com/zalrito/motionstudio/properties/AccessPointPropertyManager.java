/*
 * Reads and writes each access point's external sync settings as one small properties file per
 * module id. saveProperties turns a configuration into six string entries and writes them.
 * getPropertyValue lays the stored file over the entries of a fresh configuration, so any key the
 * file lacks falls back to that configuration's value. findIndex maps a stored string back to its
 * position in one of the option arrays.
 */
package com.zalrito.motionstudio.properties;

import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.RcpPropertyPersistenceDelegate;
import com.zalrito.motionstudio.models.AccessPointConfiguration;

import java.io.File;
import java.util.Properties;

/**
 * External synchronization settings of each access point, one properties file per access point
 * module id in the folder "accesspoints" of the install directory. The option arrays' order is
 * what ExternalSyncDialog and DataStream index by.
 */
public class AccessPointPropertyManager {

	public static final String[] SYNC_SHAPE_OPTIONS = { "Disabled", "Level", "Edge" };
	public static final String[] SYNC_ACTIVE_OPTIONS = { "Active Low", "Active High" };
	/**
	 * Input triggers have a fourth option, "None", that output triggers lack, so index 3 is valid
	 * only for the input array.
	 */
	public static final String[] SYNC_INPUT_TRIGGER_OPTIONS = { "Start/Stop", "Start Only", "Stop Only", "None" };
	public static final String[] SYNC_OUTPUT_TRIGGER_OPTIONS = { "Start/Stop", "Start Only", "Stop Only" };

	public static final String SYNC_INPUT_SHAPE = "sync_input_shape";
	public static final String SYNC_INPUT_ACTIVE = "sync_input_active";
	public static final String SYNC_INPUT_TRIGGER = "sync_input_trigger";
	public static final String SYNC_OUTPUT_SHAPE = "sync_output_shape";
	public static final String SYNC_OUTPUT_ACTIVE = "sync_output_active";
	public static final String SYNC_OUTPUT_TRIGGER = "sync_output_trigger";

	private static final RcpPropertyPersistenceDelegate files = new RcpPropertyPersistenceDelegate();

	static String getPropertiesFile(String apModuleId) {
		// The module id is used as is in the file name: id "ap1" gives the file ap1.properties in
		// the "accesspoints" folder under the install directory.
		return new File(new File(Activator.getInstallDirectory(), "accesspoints"), apModuleId + ".properties").getPath();
	}

	/**
	 * The stored value, or for an access point never saved the value of a reset configuration
	 * (the disabled options).
	 */
	public static String getPropertyValue(String apModuleId, String key) {
		// The defaults go in first and putAll runs second, so a value from the file replaces the
		// default for the same key.
		Properties properties = toProperties(new AccessPointConfiguration());
		properties.putAll(files.loadProperties(getPropertiesFile(apModuleId)));
		// A key outside the six set by toProperties gives null unless the file itself holds it.
		return properties.getProperty(key);
	}

	public static void saveProperties(String apModuleId, AccessPointConfiguration config) {
		// Each save writes all six sync keys from config, not only the ones that changed.
		files.saveProperties(getPropertiesFile(apModuleId), toProperties(config), "Access point " + apModuleId);
	}

	private static Properties toProperties(AccessPointConfiguration config) {
		Properties properties = new Properties();
		// Properties.setProperty throws NullPointerException for a null value, so every getter
		// here must return a non-null string.
		properties.setProperty(SYNC_INPUT_SHAPE, config.getSyncInputShape());
		properties.setProperty(SYNC_INPUT_ACTIVE, config.getSyncInputActive());
		properties.setProperty(SYNC_INPUT_TRIGGER, config.getSyncInputTrigger());
		properties.setProperty(SYNC_OUTPUT_SHAPE, config.getSyncOutputShape());
		properties.setProperty(SYNC_OUTPUT_ACTIVE, config.getSyncOutputActive());
		properties.setProperty(SYNC_OUTPUT_TRIGGER, config.getSyncOutputTrigger());
		return properties;
	}

	/**
	 * Matching uses exact, case-sensitive equals, so "level" does not match "Level" and gives -1;
	 * a null value also gives -1.
	 */
	public static int findIndex(String[] options, String value) {
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
