/*
 * Shows the wizard's error page: a bordered white box holding one bold text control, with Next
 * always disabled. setText can be called before or after createControl. The message is kept in a
 * field, so createControl shows whatever was set earlier, and later calls also update the live
 * control.
 */
package com.zalrito.motionstudio.wizards;

import com.zalrito.motionstudio.util.FontUtil;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The error page: shows why the wizard cannot go on. It has no next page.
 */
public class CalibrationWizardPage6 extends WizardPage {

	public static final String PAGE_NAME = "Calibration6"; //$NON-NLS-1$

	FontRegistry fontRegistry = FontUtil.getRegistry();
	private Text text;
	/**
	 * Starts empty, so a page given no message shows a blank box.
	 */
	private String errorMessage = "";

	protected CalibrationWizardPage6(String calibrationType) {
		super(PAGE_NAME, calibrationType + " Recalibration Error", null);
	}

	@Override
	public boolean canFlipToNextPage() {
		// Always false, so the container never offers Next from this page, whatever state the
		// wizard is in.
		return false;
	}

	@Override
	public void createControl(Composite parent) {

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
			// Shows any message stored by a setText call made before the control existed.
			text.setText(errorMessage);
			textComposite.setBackground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
			text.setBackground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
		}
		setControl(topLevel);
	}

	/**
	 * The message is kept for a control not yet created.
	 */
	public void setText(String errorMessage) {
		this.errorMessage = errorMessage;
		// The text control is null until createControl runs and disposed once the wizard closes.
		// In both cases only the field is updated.
		if (text != null && !text.isDisposed()) {
			text.setText(errorMessage);
		}
	}
}
