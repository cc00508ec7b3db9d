// Stand-in for the device SDK's com.zalrito.swig.apdm_monitor_output_select_rate_t: the sensor output
// rate codes of V1 hardware.
package com.zalrito.swig;

public enum apdm_monitor_output_select_rate_t {
	APDM_OUTPUT_SELECT_RATE_128(3);

	private final int swigValue;

	apdm_monitor_output_select_rate_t(int swigValue) {
		this.swigValue = swigValue;
	}

	public int swigValue() {
		return swigValue;
	}
}
