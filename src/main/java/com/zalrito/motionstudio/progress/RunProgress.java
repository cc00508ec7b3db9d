/*
 * Runs an external command under an indeterminate progress task named by the caller. RunUtil
 * receives the ReturnStatus directly and records the command's result there.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.common.jvm.util.RunUtil;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class RunProgress implements IRunnableWithProgress {

	ReturnStatus returnStatus;
	List<String> command;
	String taskName;

	public RunProgress(ReturnStatus returnStatus, List<String> command, String taskName) {
		this.returnStatus = returnStatus;
		this.command = command;
		this.taskName = taskName;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {		
		monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);		
		try {
			// Only exceptions escaping RunUtil are handled here; its normal results go straight
			// into returnStatus.
			RunUtil.run(command, returnStatus);
		} catch(Exception e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
			// The task name is lowercased to fit the sentence, so "Exporting Data" gives "Error
			// encountered while exporting data".
			returnStatus.setFailure( "Error encountered while " + taskName.toLowerCase());
		}		
	}


}
