// Stand-in for the device SDK's com.zalrito.swig.UCharArray: an unsigned char buffer the native calls
// fill through cast().
package com.zalrito.swig;

public class UCharArray {

	private final byte[] bytes;

	public UCharArray(int nelements) {
		this(new byte[nelements]);
	}

	private UCharArray(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * A view of the bytes a pointer points at.
	 */
	public static UCharArray frompointer(SWIGTYPE_p_unsigned_char pointer) {
		return new UCharArray(pointer.bytes);
	}

	public SWIGTYPE_p_unsigned_char cast() {
		return new SWIGTYPE_p_unsigned_char(bytes);
	}

	/**
	 * The element as an unsigned value, 0 to 255.
	 */
	public short getitem(int index) {
		return (short) (bytes[index] & 0xff);
	}
}
