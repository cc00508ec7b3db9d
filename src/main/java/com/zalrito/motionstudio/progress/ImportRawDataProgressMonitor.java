package com.zalrito.motionstudio.progress;

import com.zalrito.swig.apdm_progress_t;

/**
 * Polls the progress that a running raw data import fills and hands it to the listener, until done
 * is called.
 */
public class ImportRawDataProgressMonitor extends Thread {

	private static final long POLL_INTERVAL_MS = 200;

	private final ImportProgressListener listener;
	private final apdm_progress_t progress;
	private volatile boolean running = true;

	public ImportRawDataProgressMonitor(ImportProgressListener listener, apdm_progress_t progress) {
		super("Import progress monitor");
		setDaemon(true);
		this.listener = listener;
		this.progress = progress;
	}

	@Override
	public void run() {
		while (running) {
			report();
			try {
				Thread.sleep(POLL_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Stops polling and reports the final progress once, after the last poll.
	 */
	public void done() {
		running = false;
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		report();
	}

	private void report() {
		listener.setImportProgress(progress.getPercentComplete(), progress.getNumFiles(), progress.getCurrentFile());
	}
}
