// Stand-in for the device SDK's com.zalrito.swig.DoubleArray: a double buffer the native calls fill
// through cast().
package com.zalrito.swig;

public class DoubleArray {

	private final double[] values;

	public DoubleArray(int nelements) {
		values = new double[nelements];
	}

	public SWIGTYPE_p_double cast() {
		return new SWIGTYPE_p_double(values);
	}
}
