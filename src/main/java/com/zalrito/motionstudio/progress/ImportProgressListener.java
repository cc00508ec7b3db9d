package com.zalrito.motionstudio.progress;

/**
 * Receives the progress of a raw data import.
 */
public interface ImportProgressListener {

	/**
	 * percentComplete runs from 0 to 100; iMergingFile counts from 0 up to nFilesToMerge.
	 */
	void setImportProgress(double percentComplete, int nFilesToMerge, int iMergingFile);
}
