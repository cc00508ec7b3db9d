/*
 * Exercises ApplicationPropertyManager as a singleton stored in application.properties in the
 * install directory, covering defaults, in-memory changes, a save, and a reload through a fresh
 * getInstance. setUp first sets the persistence delegate and then a temporary install directory.
 * It then clears the cached instances of both managers, so each test builds them against that
 * directory. The second test clears the delegate and expects a save to create no file.
 */
package com.zalrito.motionstudio.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrito.common.util.PropertyManagerBase;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.RcpPropertyPersistenceDelegate;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The install-directory stores, written and read through RcpPropertyPersistenceDelegate.
 */
public class ApplicationPropertyManagerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Before
	public void setUp() {
		// As in Application: the delegate first, the install directory after it.
		PropertyManagerBase.setPersistenceDelegate(new RcpPropertyPersistenceDelegate());
		Activator.setInstallDirectory(temp.getRoot().getPath() + File.separator);
		// Clearing the static instances makes the next getInstance build a new store, instead of
		// reusing one that holds values from an earlier test or directory.
		ApplicationPropertyManager.instance = null;
		UserOptionsPropertyManager.instance = null;
	}

	@Test
	public void defaultsChangesSaveAndReloadFromTheInstallDirectory() {
		ApplicationPropertyManager store = ApplicationPropertyManager.getInstance();
		assertFalse(store.getBooleanPropertyValue(ApplicationPropertyManager.EULA_ACCEPTED));
		assertTrue(store.getBooleanPropertyValue(ApplicationPropertyManager.DELETE_SNAP_FILES));
		assertEquals("", store.getPropertyValue(ApplicationPropertyManager.CUSTOM_P2_UPDATE_SITE));

		store.setBooleanPropertyValue(ApplicationPropertyManager.EULA_ACCEPTED, true);
		store.setPropertyValue(ApplicationPropertyManager.WORKSPACE_DIR, "/data/ws");
		File file = new File(temp.getRoot(), "application.properties");
		// Setting values only changes memory; the file appears after saveProperties and not
		// before.
		assertFalse(file.exists());
		store.saveProperties();
		assertTrue(file.isFile());

		// Dropping the instance makes getInstance read the saved file back. REMEMBER_WORKSPACE was
		// never set, so its true value comes from the defaults.
		ApplicationPropertyManager.instance = null;
		ApplicationPropertyManager reloaded = ApplicationPropertyManager.getInstance();
		assertTrue(reloaded.getBooleanPropertyValue(ApplicationPropertyManager.EULA_ACCEPTED));
		assertEquals("/data/ws", reloaded.getPropertyValue(ApplicationPropertyManager.WORKSPACE_DIR));
		assertTrue(reloaded.getBooleanPropertyValue(ApplicationPropertyManager.REMEMBER_WORKSPACE));
		reloaded.resetPropertyToDefault(ApplicationPropertyManager.EULA_ACCEPTED);
		// Resetting EULA_ACCEPTED after the reload brings back its false default even though the
		// file holds true.
		assertFalse(reloaded.getBooleanPropertyValue(ApplicationPropertyManager.EULA_ACCEPTED));
	}

	@Test
	public void saveBeforeTheDelegateIsSetWritesNothing() {
		// Activator.stop saves the stores even when the start failed before Application set the delegate.
		PropertyManagerBase.setPersistenceDelegate(null);
		ApplicationPropertyManager.getInstance().saveProperties();
		assertFalse(new File(temp.getRoot(), "application.properties").exists());
	}
}
