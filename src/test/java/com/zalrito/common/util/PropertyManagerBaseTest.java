package com.zalrito.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class PropertyManagerBaseTest {

	/** Keeps the "files" in memory, as copies. */
	static class MemoryDelegate implements PropertyPersistenceDelegate {
		final Map<String, Properties> files = new HashMap<String, Properties>();

		public String getInstallDirectory() {
			return "/opt/app";
		}

		public String getFilePathSeparator() {
			return "/";
		}

		public Properties loadProperties(String filePath) {
			Properties properties = new Properties();
			if (files.containsKey(filePath)) {
				properties.putAll(files.get(filePath));
			}
			return properties;
		}

		public void saveProperties(String filePath, Properties properties, String comment) {
			Properties copy = new Properties();
			copy.putAll(properties);
			files.put(filePath, copy);
		}
	}

	static class TestPropertyManager extends PropertyManagerBase {
		protected Properties getDefaultProperties() {
			Properties properties = new Properties();
			properties.setProperty("flag", "true");
			properties.setProperty("name", "");
			return properties;
		}

		public String getPropertiesFile() {
			return getInstallDirectory() + getFilePathSeparator() + "test.properties";
		}

		public String getPropertiesID() {
			return "test";
		}
	}

	@Test
	public void valuesDefaultChangeInMemoryAndSurviveSaveAndReload() {
		MemoryDelegate delegate = new MemoryDelegate();
		PropertyManagerBase.setPersistenceDelegate(delegate);
		TestPropertyManager manager = new TestPropertyManager();

		assertTrue(manager.getBooleanPropertyValue("flag"));
		assertEquals("", manager.getPropertyValue("name"));

		manager.setBooleanPropertyValue("flag", false);
		manager.setPropertyValue("name", "x");
		assertFalse(manager.getBooleanPropertyValue("flag"));
		assertTrue(delegate.files.isEmpty());

		manager.saveProperties();
		assertEquals("x", delegate.files.get("/opt/app/test.properties").getProperty("name"));

		TestPropertyManager reloaded = new TestPropertyManager();
		assertFalse(reloaded.getBooleanPropertyValue("flag"));
		assertEquals("x", reloaded.getPropertyValue("name"));

		reloaded.resetPropertyToDefault("flag");
		assertTrue(reloaded.getBooleanPropertyValue("flag"));
	}

	@Test
	public void saveWithoutDelegateDoesNothing() {
		PropertyManagerBase.setPersistenceDelegate(null);
		new TestPropertyManager().saveProperties();
	}
}
