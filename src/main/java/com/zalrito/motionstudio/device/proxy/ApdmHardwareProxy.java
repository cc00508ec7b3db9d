package com.zalrito.motionstudio.device.proxy;

import com.zalrito.APDMException;
import com.zalrito.Context;
import com.zalrito.DockingStation;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.Context_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.apdm_;

/**
 * The hardware layer as a whole.
 */
public class ApdmHardwareProxy {

	/**
	 * Closes what the SDK has open: the shared context, the docking stations still open and the SDK
	 * log file. Runs while the bundle stops, so a failing step is printed and the next still runs.
	 */
	public static void shutdown() {
		try {
			Context context = Context_.getInstance();
			if (context.isOpen()) {
				context.close();
			}
		} catch (APDMException e) {
			e.printStackTrace();
		}
		try {
			DockingStation.closeAll();
		} catch (APDMException e) {
			e.printStackTrace();
		}
		apdm_.apdm_close_log_file();
	}
}
