package com.zalrito.motionstudio.wizards;

import com.zalrito.motionstudio.util.FontUtil;
import com.zalrito.motionstudio.wizards.CalibrationWizard.CalibrationType;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Asks the user to undock the sensors, which starts their calibration recording. Next checks that
 * they are undocked.
 */
public class CalibrationWizardPage3 extends WizardPage {

	public static final String PAGE_NAME = "Calibration3"; //$NON-NLS-1$

	FontRegistry fontRegistry = FontUtil.getRegistry();
	private Text text;
	CalibrationWizard wizard;
	private boolean pageComplete = true;

	protected CalibrationWizardPage3(String calibrationType) {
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
			String sensors = wizard.oneMonitorAtATime ? "one of the sensors" : "all of the sensors";
			String it = wizard.oneMonitorAtATime ? "it" : "them";
			if (wizard.calibrationType == CalibrationType.MAGNETOMETER) {
				text.setText("Undock " + sensors + " and hold " + it + " still for 3 seconds, then click \"Next\"");
			} else {
				text.setText("Undock " + sensors + " and set " + it + " down on a flat surface, then click \"Next\"");
			}
			textComposite.setBackground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
			text.setBackground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
		}
		setControl(topLevel);
		setPageComplete(true);
	}

	/**
	 * Pressing Next checks the docks. The method returns the timer page when the sensors are
	 * undocked as expected, and this page otherwise.
	 */
	@Override
	public IWizardPage getNextPage() {

		// disable the buttons on the wizard
		pageComplete = false;
		this.getWizard().getContainer().updateButtons();

		// Arguments: no matching, keep the remembered case ids, and expect the sensors undocked.
		wizard.checkForDockedMonitor(false, false, true);

		pageComplete = true;
		this.getWizard().getContainer().updateButtons();

		if (wizard.foundMonitors) {
			return wizard.getPage("Calibration4");
		}
		// checkForDockedMonitor has already posted the reason as the page status.
		return this;
	}
}
