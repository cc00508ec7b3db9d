/*
 * Tests PickWorkspaceDialog's static workspace helpers against an application store that is
 * rebuilt for each test from a temporary install directory. freshStore clears
 * ApplicationPropertyManager's cached instance, so calling it again after writing
 * application.properties makes the next lookup read the new file. The tests cover the remembered
 * workspace settings, the directory check and the recent workspace history.
 */
package com.zalrito.motionstudio.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrito.common.util.PropertyManagerBase;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.RcpPropertyPersistenceDelegate;
import com.zalrito.motionstudio.properties.ApplicationPropertyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PickWorkspaceDialogTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** A new ApplicationPropertyManager that reads application.properties of the temporary install. */
	@Before
	public void freshStore() throws Exception {
		PropertyManagerBase.setPersistenceDelegate(new RcpPropertyPersistenceDelegate());
		Activator.setInstallDirectory(temp.getRoot().getPath() + File.separator);
		Field instance = ApplicationPropertyManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Nulling the cached singleton is what forces a reread; without it, values from an earlier
		// test or file would stay.
		instance.set(null, null);
	}

	@Test
	public void rememberedWorkspaceComesFromTheApplicationStore() throws Exception {
		// With no application.properties, remembering is on, the current workspace is empty text
		// and there is no previous workspace.
		assertTrue(PickWorkspaceDialog.isRememberWorkspace());
		assertEquals("", PickWorkspaceDialog.getCurrentWorkspace());
		assertNull(PickWorkspaceDialog.getPreviousWorkspace());

		Files.writeString(temp.getRoot().toPath().resolve("application.properties"),
				"remember_workspace=false\nworkspace_dir=/data/ws\n");
		// Called directly, since the store cached before the file was written would still hold the
		// defaults.
		freshStore();
		assertFalse(PickWorkspaceDialog.isRememberWorkspace());
		assertEquals("/data/ws", PickWorkspaceDialog.getCurrentWorkspace());
	}

	@Test
	public void checkWorkspaceDirectoryAcceptsUsableAndRejectsUnusablePaths() throws Exception {
		// A null result means the path is usable: an existing folder passes with both flags false.
		assertNull(PickWorkspaceDialog.checkWorkspaceDirectory(null, temp.newFolder("ws").getPath(), false, false));
		File missing = new File(temp.getRoot(), "new/ws");
		// With the third argument true, a missing path is accepted and created.
		assertNull(PickWorkspaceDialog.checkWorkspaceDirectory(null, missing.getPath(), true, false));
		assertTrue("a missing workspace is created", missing.isDirectory());

		File file = temp.newFile("plain.txt");
		// A non-null result means the path is rejected: a plain file, a folder below a file, and
		// the empty path.
		assertNotNull(PickWorkspaceDialog.checkWorkspaceDirectory(null, file.getPath(), false, false));
		assertNotNull("cannot be created under a file",
				PickWorkspaceDialog.checkWorkspaceDirectory(null, new File(file, "ws").getPath(), false, false));
		assertNotNull(PickWorkspaceDialog.checkWorkspaceDirectory(null, "", false, false));
	}

	@Test
	public void historyIsMostRecentFirstWithoutDuplicatesAndAtMostTen() {
		for (int i = 0; i < 12; i++) {
			PickWorkspaceDialog.addNewLastWorkspace("/ws" + i);
		}
		// A null entry is expected to leave the history unchanged.
		PickWorkspaceDialog.addNewLastWorkspace(null);
		PickWorkspaceDialog.addNewLastWorkspace("/ws5");

		// Twelve adds keep the ten newest, /ws11 down to /ws2; adding /ws5 again moves it to the
		// front instead of adding a second copy, and /ws1 and /ws0 stay gone.
		assertEquals(Arrays.asList("/ws5", "/ws11", "/ws10", "/ws9", "/ws8", "/ws7", "/ws6", "/ws4", "/ws3", "/ws2"),
				PickWorkspaceDialog.getLastWorkspaces());
		assertEquals("/ws5", PickWorkspaceDialog.getPreviousWorkspace());
	}
}
