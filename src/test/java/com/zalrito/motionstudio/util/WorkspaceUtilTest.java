/*
 * Checks that WorkspaceUtil takes its working data directory from the data_folder history, a
 * comma-separated list of workspace paths. When the first folder no longer exists, it moves on to
 * the next entry. The platform starts once for the class, and the persistence delegate is set so
 * PropertyManager can hold the history.
 */
package com.zalrito.motionstudio.util;

import static org.junit.Assert.assertEquals;

import com.zalrito.common.util.PropertyManagerBase;
import com.zalrito.motionstudio.InProcessPlatform;
import com.zalrito.motionstudio.RcpPropertyPersistenceDelegate;
import com.zalrito.motionstudio.properties.PropertyManager;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The working folder comes from the workspace of the in-process platform. */
public class WorkspaceUtilTest {

	@BeforeClass
	public static void startPlatform() throws Exception {
		InProcessPlatform.start();
		PropertyManagerBase.setPersistenceDelegate(new RcpPropertyPersistenceDelegate());
	}

	@AfterClass
	public static void stopPlatform() throws Exception {
		InProcessPlatform.stop();
	}

	@Test
	public void deletedWorkingFolderGivesWayToTheNextOneOfTheHistory() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("MyProject");
		project.create(null);
		project.open(null);
		IFolder session = project.getFolder("session");
		session.create(true, true, null);
		// The history lists /MyProject/session before /MyProject; the trailing comma ends the list
		// with an empty entry.
		PropertyManager.getInstance().setPropertyValue("data_folder", "/MyProject/session,/MyProject,");
		assertEquals("/MyProject/session", WorkspaceUtil.getWorkingDataDirectory().toString());
		session.delete(true, null);
		// Once session is deleted, the first entry is skipped and /MyProject is returned.
		assertEquals("/MyProject", WorkspaceUtil.getWorkingDataDirectory().toString());
	}
}
