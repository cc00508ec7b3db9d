package com.zalrito.motionstudio.device.proxy.gen.com.apdm;

import com.zalrito.Context;
import com.zalrito.swig.apdm_logging_level_t;

/**
 * Static access to the SDK's Context.
 */
public class Context_ {

	private static Context instance;

	/**
	 * The one context of the process, created on first use and opened by its users.
	 */
	public static synchronized Context getInstance() {
		if (instance == null) {
			instance = new Context();
		}
		return instance;
	}

	public static void setFifoDirectory(String path) {
		Context.setFifoDirectory(path);
	}

	public static void setLoggingLevel(apdm_logging_level_t level) {
		Context.setLoggingLevel(level);
	}
}
