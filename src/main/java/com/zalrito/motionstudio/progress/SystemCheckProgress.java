/*
 * Runs the system check under a progress monitor and collects info and error lines, starting with
 * the product version. Whether the check succeeds or throws, the monitor is marked done, and the
 * report is saved as a timestamped log file and echoed to the log console. Only a thrown exception
 * sets failure on the ReturnStatus.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.util.SystemCheck;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SystemCheckProgress implements IRunnableWithProgress {

	ReturnStatus returnStatus;

	public SystemCheckProgress(ReturnStatus returnStatus) {
		this.returnStatus = returnStatus;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		Vector<String> info_list = new Vector<String>();
		info_list.add("Product version: " + Activator.getProductVersion());
		Vector<String> error_list = new Vector<String>();

		try {
			// The monitor is used without a null check, so this runnable needs a real monitor.
			monitor.beginTask("Performing System Check. This process may take several minutes.",
					IProgressMonitor.UNKNOWN);
			SystemCheck.runSystemCheck(info_list, error_list, monitor);
		} catch (Exception e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			returnStatus.setFailure(e.getMessage(), e);
		}

		monitor.done();
		// Locale.US keeps the timestamp in the file name the same whatever the user's locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
		LoggingUtil.addTextFileToLogDirectory(SystemCheck.toString(info_list, error_list), "system_check-"
				+ sdf.format(new Date()) + ".log");
		Console.writeToLogConsole(SystemCheck.toString(info_list, error_list));
	}

}
