// Stand-in for the device SDK's com.zalrito.FirmwareUpdateListener: receives the progress of a write
// to a sensor's flash.
package com.zalrito;

public interface FirmwareUpdateListener {

	void firmwareUpdateProgress(FirmwareUpdateEvent event);
}
