// Stand-in for the device SDK's com.zalrito.swig.SWIGTYPE_p_double: a pointer to native doubles, here
// the Java array it points into.
package com.zalrito.swig;

public class SWIGTYPE_p_double {

	final double[] values;

	SWIGTYPE_p_double(double[] values) {
		this.values = values;
	}
}
