/*
 * Static factories for the SDK's UCharArray: one allocates a buffer of a given element count, and
 * the other obtains one from a native pointer.
 */
package com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig;

import com.zalrito.swig.SWIGTYPE_p_unsigned_char;
import com.zalrito.swig.UCharArray;

/**
 * Static access to the SDK's unsigned char buffers.
 */
public class UCharArray_ {

	public static UCharArray __newInstance(int nelements) {
		return new UCharArray(nelements);
	}

	public static UCharArray frompointer(SWIGTYPE_p_unsigned_char pointer) {
		return UCharArray.frompointer(pointer);
	}
}
