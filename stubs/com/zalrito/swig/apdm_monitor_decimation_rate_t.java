// Stand-in for the device SDK's com.zalrito.swig.apdm_monitor_decimation_rate_t: the sensor's
// decimation codes.
package com.zalrito.swig;

public enum apdm_monitor_decimation_rate_t {
	APDM_DECIMATE_5x2(2);

	private final int swigValue;

	apdm_monitor_decimation_rate_t(int swigValue) {
		this.swigValue = swigValue;
	}

	public int swigValue() {
		return swigValue;
	}
}
