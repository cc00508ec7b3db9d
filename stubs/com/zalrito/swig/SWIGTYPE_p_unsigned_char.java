// Stand-in for the device SDK's com.zalrito.swig.SWIGTYPE_p_unsigned_char: a pointer to native bytes,
// here the Java array it points into.
package com.zalrito.swig;

public class SWIGTYPE_p_unsigned_char {

	final byte[] bytes;

	SWIGTYPE_p_unsigned_char(byte[] bytes) {
		this.bytes = bytes;
	}
}
