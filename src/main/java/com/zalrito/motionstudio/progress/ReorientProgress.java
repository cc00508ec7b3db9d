/*
 * Re-runs orientation processing on each HDF file with the given orientation model, reporting one
 * progress step per file. The names of files whose native call returns non-zero are gathered into
 * a single failure message.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.apdm_;
import com.zalrito.swig.apdm_orientation_model_t;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ReorientProgress implements IRunnableWithProgress {

	ReturnStatus returnStatus;
	ArrayList<File> hdfFiles;
	apdm_orientation_model_t orientationModel;

	public ReorientProgress(ReturnStatus returnStatus, ArrayList<File> hdfFiles, apdm_orientation_model_t orientationModel) {
		this.returnStatus = returnStatus;
		this.hdfFiles = hdfFiles;
		this.orientationModel = orientationModel;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// Total work equals the file count and each file adds one step whether or not it failed;
		// an empty list begins a task of zero steps and skips the loop.
		monitor.beginTask("Reprocessing Orientation Data on Selected Files", hdfFiles.size());
		String errorString = "";
		for(File file : hdfFiles) {
			monitor.subTask("Reprocessing " + file.getName());
			// A non-zero return from the native call counts as failure for that file.
			int r = apdm_.apdm_reprocess_orientation2(file.getAbsolutePath(), orientationModel);			
			if(r != 0) {
				// Each failed file adds one bulleted line, so two failures give two lines under
				// the heading added below.
				errorString +=  " \u2022 "  + file.getName() + "\n";
			}
			monitor.worked(1);
		}
		// The status is only changed when at least one file failed; otherwise it is left as the
		// caller set it.
		if(! errorString.isEmpty()) {
			errorString = "Errors encountered processing the following files: \n\n" + errorString;
			returnStatus.setFailure(errorString);
		}
		monitor.done();
	}
}
