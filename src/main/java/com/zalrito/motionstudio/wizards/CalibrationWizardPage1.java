/*
 * The wizard's first page. It shows the wizard's intro text in a white, bordered, bold box, and
 * always lets the user go on to the next page.
 */
package com.zalrito.motionstudio.wizards;

import com.zalrito.motionstudio.util.FontUtil;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CalibrationWizardPage1 extends WizardPage {

	public static final String PAGE_NAME = "Calibration1"; //$NON-NLS-1$
	FontRegistry fontRegistry = FontUtil.getRegistry();
	CalibrationWizard wizard;
	private Text text;
	/**
	 * Nothing on this page changes this value, so Next stays enabled.
	 */
	private boolean pageComplete = true;

	protected CalibrationWizardPage1(String calibrationType) {
		super(PAGE_NAME, calibrationType + " Recalibration Wizard", null);
	}

	@Override
	public boolean canFlipToNextPage() {
		return pageComplete;
	}

	@Override
	public void createControl(Composite parent) {

		// addPage has already attached the wizard by the time controls are built, so the cast
		// works here.
		wizard = (CalibrationWizard) this.getWizard();

		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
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
			// Sets the preferred width to 400 pixels and insets the text by 5 pixels on the left
			// and top.
			gridData.widthHint = 400;
			gridData.horizontalIndent = 5;
			gridData.verticalIndent = 5;
			text.setLayoutData(gridData);
			textComposite.setBackground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
			text.setBackground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
			// Read only once, so later changes to introText do not show on this page.
			text.setText(wizard.introText);
		}
		setControl(topLevel);
	}

	@Override
	public IWizardPage getNextPage() {
		// Uses the page order from addPages, so this leads to page 2.
		return super.getNextPage();
	}
}
