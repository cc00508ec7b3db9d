package com.zalrito.motionstudio.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Plots data files, each in its own raw data view.
 */
public class DataPlot {

	static final String RAW_DATA_VIEW_ID = "com.zalrito.motionstudio.views.RawDataView";

	/**
	 * Opens a raw data view for every file. The view's secondary id is the file's absolute path
	 * with ':' written as ';' (a secondary id may not hold ':'); RawDataView.init reverses it.
	 */
	public static void processSelections(IFile[] files) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		for (IFile file : files) {
			String filePath = file.getLocation().toFile().getAbsolutePath();
			try {
				page.showView(RAW_DATA_VIEW_ID, secondaryId(filePath), IWorkbenchPage.VIEW_ACTIVATE);
			} catch (PartInitException e) {
				LoggingUtil.logError("Could not open the data view for " + filePath, e);
			}
		}
	}

	static String secondaryId(String filePath) {
		return filePath.replace(":", ";");
	}
}
