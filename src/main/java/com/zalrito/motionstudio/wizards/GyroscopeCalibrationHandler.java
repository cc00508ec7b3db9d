/*
 * Binds the shared calibration handler to the gyroscope type. The only behaviour here is the type
 * and the introduction text passed to the CalibrationWizardHandler constructor.
 */
package com.zalrito.motionstudio.wizards;

import com.zalrito.motionstudio.wizards.CalibrationWizard.CalibrationType;

/**
 * Opens the gyroscope recalibration wizard.
 */
public class GyroscopeCalibrationHandler extends CalibrationWizardHandler {

	public GyroscopeCalibrationHandler() {
		super(CalibrationType.GYROSCOPE,
				"This wizard recalibrates the gyroscopes of your sensors.\n\n"
						+ "Each sensor records while it sits still on a flat surface for at least 30 seconds, "
						+ "and its new calibration is computed from that recording when it is docked again.");
	}
}
