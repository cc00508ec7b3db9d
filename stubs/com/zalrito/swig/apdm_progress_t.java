// Stand-in for the device SDK's com.zalrito.swig.apdm_progress_t: the progress of a raw data import,
// filled by apdm.apdm_process_raw while another thread polls it.
package com.zalrito.swig;

public class apdm_progress_t {

	private volatile double percentComplete = 0;
	private volatile int numFiles = 0;
	private volatile int currentFile = 0;

	public apdm_progress_t() {
	}

	/**
	 * 0 to 100 over the whole import.
	 */
	public double getPercentComplete() {
		return percentComplete;
	}

	public void setPercentComplete(double percentComplete) {
		this.percentComplete = percentComplete;
	}

	/**
	 * The number of source files being merged.
	 */
	public int getNumFiles() {
		return numFiles;
	}

	public void setNumFiles(int numFiles) {
		this.numFiles = numFiles;
	}

	/**
	 * The index (from 0) of the source file being read.
	 */
	public int getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(int currentFile) {
		this.currentFile = currentFile;
	}
}
