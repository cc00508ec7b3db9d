package com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig;

import com.zalrito.swig.DoubleArray;

/**
 * Static access to the SDK's double buffers.
 */
public class DoubleArray_ {

	public static DoubleArray __newInstance(int nelements) {
		return new DoubleArray(nelements);
	}
}
