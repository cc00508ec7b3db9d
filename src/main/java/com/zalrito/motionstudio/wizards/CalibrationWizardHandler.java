/*
 * Command handler base class: each execute builds a new CalibrationWizard for a fixed sensor type,
 * sets its intro text and opens it in a wizard dialog over the active shell. Subclasses supply
 * only the type and the text, through the constructor.
 */
package com.zalrito.motionstudio.wizards;

import com.zalrito.motionstudio.wizards.CalibrationWizard.CalibrationType;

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
		// The intro text is set before the dialog opens, so it is in place when the dialog creates
		// the pages.
		wizard.introText = introText;
		// getActiveShellChecked throws ExecutionException when the event has no active shell; open
		// blocks until the wizard closes.
		new WizardDialog(HandlerUtil.getActiveShellChecked(event), wizard).open();
		return null;
	}
}
