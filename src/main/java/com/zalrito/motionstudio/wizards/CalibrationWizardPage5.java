package com.zalrito.motionstudio.wizards;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.util.FontUtil;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Asks the user to dock the sensors again. Next checks that they are the same sensors, computes and
 * writes their new calibration, restores their original settings and enables Finish.
 */
public class CalibrationWizardPage5 extends WizardPage {

	public static final String PAGE_NAME = "Calibration5"; //$NON-NLS-1$

	FontRegistry fontRegistry = FontUtil.getRegistry();
	private Text text;
	CalibrationWizard wizard;
	private boolean pageComplete = true;

	protected CalibrationWizardPage5(String calibrationType) {
		super(PAGE_NAME, calibrationType + " Recalibration", null);
	}

	@Override
	public boolean canFlipToNextPage() {
		return pageComplete;
	}

	@Override
	public void createControl(Composite parent) {

		wizard = (CalibrationWizard) this.getWizard();

		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		topLevel.setLayoutData(gridData);

		// Text Composite
		{
			Composite textComposite = new Composite(topLevel, SWT.BORDER);
			textComposite.setLayout(new GridLayout());
			gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
			textComposite.setLayoutData(gridData);
			text = new Text(textComposite, 75);
			text.setFont(fontRegistry.get("bold+1"));
			gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
			gridData.widthHint = 400;
			gridData.horizontalIndent = 5;
			gridData.verticalIndent = 5;
			text.setLayoutData(gridData);
			text.setText("Dock the sensors again and click \"Next\" to update their calibration");
			textComposite.setBackground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
			text.setBackground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
		}
		setControl(topLevel);
		setPageComplete(true);
	}

	/**
	 * Pressing Next runs the calibration. The method returns this page, now with Finish enabled, or
	 * the error page when the original settings cannot be restored.
	 */
	@Override
	public IWizardPage getNextPage() {

		// disable the buttons on the wizard
		pageComplete = false;
		this.getWizard().getContainer().updateButtons();

		// Arguments: match the remembered case ids, keep them, and expect the sensors docked.
		wizard.checkForDockedMonitor(true, false, false);

		if (!wizard.foundMonitors) {
			// checkForDockedMonitor has already posted the reason as the page status.
			pageComplete = true;
			this.getWizard().getContainer().updateButtons();
			return this;
		}

		// The dialog shows the result per dock and returns when the user closes it.
		ReturnStatus calibrationStatus = new ReturnStatus();
		wizard.processCalibrationData(calibrationStatus);

		// The original settings are restored whether or not the calibration succeeded.
		ReturnStatus configurationStatus = new ReturnStatus();
		wizard.configureAfterCalibration(configurationStatus);
		if (!configurationStatus.success()) {
			pageComplete = true;
			this.getWizard().getContainer().updateButtons();
			return wizard.setFatalError("Configuration error", configurationStatus.getMessage());
		}

		if (calibrationStatus.success()) {
			wizard.setInfoStatus("Recalibration complete");
			text.setText("The sensors have been recalibrated. Click \"Finish\" to close the wizard");
		} else {
			wizard.setErrorStatus("Recalibration failed");
			text.setText("Recalibration failed:\n\n" + calibrationStatus.getMessage()
					+ "Click \"Finish\" to close the wizard, then try again");
		}
		// Next stays disabled; the wizard can only be finished now.
		wizard.canFinish = true;
		this.getWizard().getContainer().updateButtons();
		return this;
	}
}
