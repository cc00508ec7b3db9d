/*
 * Binds the shared calibration handler to the magnetometer type. Its only behaviour is the type
 * and the introduction text, with the rotation instructions, passed to the
 * CalibrationWizardHandler constructor.
 */
package com.zalrito.motionstudio.wizards;

import com.zalrito.motionstudio.wizards.CalibrationWizard.CalibrationType;

/**
 * Opens the magnetometer recalibration wizard.
 */
public class MagnetometerCalibrationHandler extends CalibrationWizardHandler {

	public MagnetometerCalibrationHandler() {
		super(CalibrationType.MAGNETOMETER,
				"This wizard recalibrates the magnetometers of your sensors.\n\n"
						+ "Each sensor records while you rotate it through as many orientations as you can, "
						+ "away from metal objects, for at least 30 seconds, and its new calibration is computed "
						+ "from that recording when it is docked again.");
	}
}
