package com.zalrito.motionstudio.device.proxy.gen.com.apdm;

import com.zalrito.AP;
import com.zalrito.APDMException;

/**
 * Static access to the SDK's access points.
 */
public class AP_ {

	public static int getNumAPsAttached() throws APDMException {
		return AP.getNumAPsAttached();
	}
}
