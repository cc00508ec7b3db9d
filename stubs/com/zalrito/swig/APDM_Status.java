// Stand-in for the device SDK's com.zalrito.swig.APDM_Status: status codes of the native calls,
// APDM_OK = 0 and every other status a distinct positive value.
package com.zalrito.swig;

public enum APDM_Status {
	APDM_OK(0),
	APDM_FILE_ERROR(1),
	APDM_RECALIBRATION_BAD_FIT(2),
	APDM_RECALIBRATION_INSUFFICIENT_DATA(3),
	APDM_RECALIBRATION_INSUFFICIENT_MOVEMENT(4);

	private final int swigValue;

	APDM_Status(int swigValue) {
		this.swigValue = swigValue;
	}

	public int swigValue() {
		return swigValue;
	}

	public static APDM_Status swigToEnum(int swigValue) {
		for (APDM_Status status : values()) {
			if (status.swigValue == swigValue) {
				return status;
			}
		}
		throw new IllegalArgumentException("No enum " + APDM_Status.class + " with value " + swigValue);
	}
}
