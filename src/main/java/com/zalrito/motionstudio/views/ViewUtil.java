/*
 * Selects a workspace resource in the MotionStudio.Navigator view from any thread. Two overloads
 * turn a workspace path, given as an IPath or a String, into a resource. The third overload runs
 * the selection on the UI thread after finding the navigator in the active window, or in the first
 * window when none is active.
 */
package com.zalrito.motionstudio.views;

import com.zalrito.motionstudio.util.WorkspaceUtil;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;

/**
 * Helpers for the workbench views, chiefly the resource navigator MotionStudio.Navigator.
 */
public class ViewUtil {

	static final String NAVIGATOR_ID = "MotionStudio.Navigator";

	public static void setCurrentNavigatorResourceSelection(IPath workspacePath) {
		// findMember returns null when no resource exists at the path, and the IResource overload
		// then does nothing.
		setCurrentNavigatorResourceSelection(ResourcesPlugin.getWorkspace().getRoot().findMember(workspacePath));
	}

	public static void setCurrentNavigatorResourceSelection(String workspacePath) {
		setCurrentNavigatorResourceSelection(WorkspaceUtil.getResourceFromWorkspacePath(workspacePath));
	}

	/**
	 * Selects and reveals the resource in the navigator. Does nothing without a running workbench,
	 * an open navigator or a resource.
	 */
	public static void setCurrentNavigatorResourceSelection(final IResource resource) {
		if (resource == null || !PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		// syncExec makes the caller wait until the UI thread has made the selection; called from
		// the UI thread, the runnable runs at once.
		workbench.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				CommonNavigator navigator = findNavigator(workbench);
				if (navigator != null) {
					navigator.selectReveal(new StructuredSelection(resource));
				}
			}
		});
	}

	private static CommonNavigator findNavigator(IWorkbench workbench) {
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		// While the window opens (postWindowCreate) it is not active yet.
		if (window == null && workbench.getWorkbenchWindowCount() > 0) {
			// Falls back to the first open window so that a selection made during window creation
			// still reaches the navigator.
			window = workbench.getWorkbenchWindows()[0];
		}
		if (window == null) {
			return null;
		}
		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			return null;
		}
		IViewPart view = page.findView(NAVIGATOR_ID);
		// findView gives null when the navigator is not open in this page, and a view of another
		// type also yields null.
		return view instanceof CommonNavigator ? (CommonNavigator) view : null;
	}
}
