/*
 * Configures the workbench: each window gets ApplicationWorkbenchWindowAdvisor, the first window
 * opens MotionStudio.perspective, and pages take the workspace root as input. Initialization turns
 * off save and restore and registers the IDE adapters and project images that the navigator needs.
 * At shutdown the Activator decides whether closing may go on, and afterwards the workspace is
 * saved before the base advisor's own post-shutdown step.
 */
package com.zalrito.motionstudio;

import com.zalrito.motionstudio.util.LoggingUtil;

import java.net.URL;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.Bundle;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final String PERSPECTIVE_ID = "MotionStudio.perspective";

	private static final String IDE_BUNDLE = "org.eclipse.ui.ide";

	/** Where the IDE bundle keeps the icons of its shared images. */
	private static final String IDE_ICONS = "$nl$/icons/full/";

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		// Each start opens fresh windows instead of restoring the last session's layout and views.
		configurer.setSaveAndRestore(false);
		// The navigator labels workspace resources through the IDE adapters and shared images,
		// which only the IDE's own advisor registers.
		IDE.registerAdapters();
		Bundle ideBundle = Platform.getBundle(IDE_BUNDLE);
		// Open and closed projects get the IDE's own icons; true declares them as shared images.
		declareWorkbenchImage(configurer, ideBundle, IDE.SharedImages.IMG_OBJ_PROJECT, "obj16/prj_obj.png");
		declareWorkbenchImage(configurer, ideBundle, IDE.SharedImages.IMG_OBJ_PROJECT_CLOSED, "obj16/cprj_obj.png");
	}

	private void declareWorkbenchImage(IWorkbenchConfigurer configurer, Bundle ideBundle, String symbolicName,
			String iconPath) {
		// The $nl$ segment lets FileLocator pick a locale-specific copy of the icon when the IDE
		// bundle has one.
		URL url = FileLocator.find(ideBundle, new Path(IDE_ICONS + iconPath), null);
		configurer.declareImage(symbolicName, ImageDescriptor.createFromURL(url), true);
	}

	@Override
	public IAdaptable getDefaultPageInput() {
		// The workspace root as page input lets views that follow it, such as the navigator, show
		// every project.
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	@Override
	public boolean preShutdown() {
		// A false result cancels the shutdown, so Activator.checkBeforeClosing can keep the
		// application open.
		return Activator.checkBeforeClosing();
	}

	@Override
	public void postShutdown() {
		// Without a save the workspace would come back from its snapshot files, which
		// Application deletes at start.
		try {
			// True requests a full save rather than a snapshot.
			ResourcesPlugin.getWorkspace().save(true, null);
		} catch (CoreException e) {
			LoggingUtil.logEntry(IStatus.ERROR, Activator.PLUGIN_ID, "Could not save the workspace", e);
		}
		super.postShutdown();
	}
}
