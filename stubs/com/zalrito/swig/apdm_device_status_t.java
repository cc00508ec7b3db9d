// Stand-in for the device SDK's com.zalrito.swig.apdm_device_status_t: the status a sensor reports,
// here only its gyroscope recalibration block.
package com.zalrito.swig;

public class apdm_device_status_t {

	static final int RECALIBRATION_BLOCK_SIZE = 2048;

	private final byte[] gyroRecalibrationBlock = new byte[RECALIBRATION_BLOCK_SIZE];

	/**
	 * A status holding the given block, copied into the 2048-byte block (longer input is cut, shorter
	 * is padded with 0).
	 */
	public apdm_device_status_t(byte[] gyroRecalibrationBlock) {
		System.arraycopy(gyroRecalibrationBlock, 0, this.gyroRecalibrationBlock, 0,
				Math.min(gyroRecalibrationBlock.length, RECALIBRATION_BLOCK_SIZE));
	}

	public SWIGTYPE_p_unsigned_char getGyro_recalibration_block() {
		return new SWIGTYPE_p_unsigned_char(gyroRecalibrationBlock);
	}
}
