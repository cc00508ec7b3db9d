/*
 * The wizard's second page. It asks the user to dock the sensors to recalibrate. When Next is
 * pressed, getNextPage scans the docks, keeps the sensors found as the required set, and writes
 * the calibration settings to them. It then moves to page 3, jumps to the error page, or stays on
 * this page so the user can try again.
 */
package com.zalrito.motionstudio.wizards;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.util.FontUtil;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CalibrationWizardPage2 extends WizardPage {

	public static final String PAGE_NAME = "Calibration2"; //$NON-NLS-1$

	FontRegistry fontRegistry = FontUtil.getRegistry();
	private Text text;
	CalibrationWizard wizard;
	Button testButton;
	/**
	 * canFlipToNextPage returns this flag, so getNextPage turns it off to disable Next while the
	 * hardware work runs.
	 */
	private boolean pageComplete = true;

	protected CalibrationWizardPage2(String calibrationType) {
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
			text.setText("To start, dock all of the sensors you wish to recalibrate into your docking stations and click \"Next\"");
			textComposite.setBackground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
			text.setBackground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
		}
		setControl(topLevel);
		setPageComplete(true);
	}

	@Override
	public IWizardPage getNextPage() {

		// disable the buttons on the wizard
		pageComplete = false;
		this.getWizard().getContainer().updateButtons();

		// Does not match against earlier IDs, stores the sensors found as the required set, and
		// expects them to be docked.
		wizard.checkForDockedMonitor(false, true, false);

		// go to next page? Or stay on this one?
		if (wizard.foundMonitors) {

			// configure sensors setup param for calibration
			ReturnStatus returnStatus = new ReturnStatus();
			// Saves the sensors' previous settings in the wizard, so that
			// configureAfterCalibration can write them back later.
			wizard.configureForCalibration(returnStatus);

			pageComplete = true;
			this.getWizard().getContainer().updateButtons();

			if (!returnStatus.success()) {
				// Next is enabled again before the jump, so the error page is shown with working
				// buttons.
				return wizard.setFatalError("Configuration error", returnStatus.getMessage());
			}
			return wizard.getPage("Calibration3");
		}

		// if we got here, then something went wrong. So redisplay page 2.
		pageComplete = true;
		this.getWizard().getContainer().updateButtons();
		return this;
	}

}
