/*
 * Holds folder paths for analysis work as static strings. Each one is computed once, when the
 * class is first loaded, from the install directory and the working data directory at that moment.
 * Later changes to either directory are not reflected.
 */
package com.zalrito.motionstudio.util;

import com.zalrito.motionstudio.Activator;

import java.io.File;

public class AnalysisUtilRcp {

	/**
	 * Ends with a separator, unlike ANALYSIS_APPS_FOLDER_PATH, which names the same "analysis2"
	 * folder without one.
	 */
	public static String ANALYSIS_LIBRARY_PATH = 
			Activator.getInstallDirectory() + "analysis2" + File.separator; 

	public static String MONITOR_DATA_FOLDER = "monitorData";

	public static String DATA_FOLDER_PATH = 
			WorkspaceUtil.getWorkingDataDirectoryAsFile().getPath() + File.separator + MONITOR_DATA_FOLDER;

	private static String ANALYSIS_APP_FOLDER = "analysis2";

	private static String ANALYSIS_OUTPUT_FOLDER = "analysis";

	public static String ANALYSIS_APPS_FOLDER_PATH = 
			Activator.getInstallDirectory() + ANALYSIS_APP_FOLDER;
	
	public static String ANALYSIS_OUTPUT_FOLDER_PATH =
            WorkspaceUtil.getWorkingDataDirectoryAsFile().getPath() + File.separator + ANALYSIS_OUTPUT_FOLDER;

}
