// Stand-in for the device SDK's com.zalrito.FirmwareUpdateEvent: one progress report of a write to a
// sensor's flash.
package com.zalrito;

public class FirmwareUpdateEvent {

	private final double overallProgress;
	private final String message;

	/**
	 * overallProgress runs from 0 to 1.
	 */
	public FirmwareUpdateEvent(double overallProgress, String message) {
		this.overallProgress = overallProgress;
		this.message = message;
	}

	public double getOverallProgress() {
		return overallProgress;
	}

	public String getMessage() {
		return message;
	}
}
