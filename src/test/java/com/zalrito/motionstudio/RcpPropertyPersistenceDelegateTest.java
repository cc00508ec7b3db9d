package com.zalrito.motionstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RcpPropertyPersistenceDelegateTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void missingFileLoadsEmptyAndSaveCreatesParentFolders() {
		RcpPropertyPersistenceDelegate delegate = new RcpPropertyPersistenceDelegate();
		String path = new File(temp.getRoot(), "new/folder/store.properties").getPath();
		assertTrue(delegate.loadProperties(path).isEmpty());

		Properties properties = new Properties();
		properties.setProperty("key", "a value");
		delegate.saveProperties(path, properties, "store");
		assertEquals("a value", delegate.loadProperties(path).getProperty("key"));
	}
}
