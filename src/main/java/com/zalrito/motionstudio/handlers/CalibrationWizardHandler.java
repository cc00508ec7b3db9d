package com.zalrito.motionstudio.handlers;

import com.zalrito.motionstudio.wizards.CalibrationWizard;
import com.zalrito.motionstudio.wizards.CalibrationWizard.CalibrationType;

import java.lang.reflect.Field;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the recalibration wizard for one sensor type, with the wizard's intro text set.
 */
public abstract class CalibrationWizardHandler extends AbstractHandler {

	private final CalibrationType calibrationType;
	private final String introText;

	protected CalibrationWizardHandler(CalibrationType calibrationType, String introText) {
		this.calibrationType = calibrationType;
		this.introText = introText;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		CalibrationWizard wizard = new CalibrationWizard(calibrationType);
		// introText is package-private in the wizard, which has no setter for it.
		try {
			Field field = CalibrationWizard.class.getDeclaredField("introText");
			field.setAccessible(true);
			field.set(wizard, introText);
		} catch (ReflectiveOperationException e) {
			throw new ExecutionException("Cannot set the calibration wizard's intro text", e);
		}
		new WizardDialog(HandlerUtil.getActiveShellChecked(event), wizard).open();
		return null;
	}
}
