/*
 * Shows the instructions for the calibration recording and an elapsed-time field, and keeps Next
 * disabled until the wizard's timer sets pageComplete. Showing the page clears that flag, resets
 * the timer text and starts the wizard's timer. Hiding or disposing the page stops the timer.
 * createControl fetches the wizard and creates the timer field, so it must run before setVisible
 * uses them.
 */
package com.zalrito.motionstudio.wizards;

import com.zalrito.motionstudio.util.FontUtil;
import com.zalrito.motionstudio.wizards.CalibrationWizard.CalibrationType;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Times the calibration recording. The wizard's timer writes the elapsed time into timer and sets
 * pageComplete after 30 seconds, which enables Next.
 */
public class CalibrationWizardPage4 extends WizardPage {

	public static final String PAGE_NAME = "Calibration4"; //$NON-NLS-1$

	FontRegistry fontRegistry = FontUtil.getRegistry();
	private Text text;
	/**
	 * Package-visible so that the wizard's timer can write the elapsed-time text.
	 */
	Text timer;
	CalibrationWizard wizard;
	/**
	 * Read by canFlipToNextPage, cleared by setVisible and set by the wizard's timer.
	 */
	boolean pageComplete = false;

	protected CalibrationWizardPage4(String calibrationType) {
		super(PAGE_NAME, calibrationType + " Recalibration", null);
	}

	@Override
	public boolean canFlipToNextPage() {
		// JFace asks this when the container updates its buttons, so a change to pageComplete
		// shows only after updateButtons runs.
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
			// The magnetometer recording needs the sensor rotated and then held still; every other
			// type only needs the sensor left undisturbed.
			if (wizard.calibrationType == CalibrationType.MAGNETOMETER) {
				text.setText("Slowly rotate the undocked sensor(s) through as many orientations as you can, away from metal objects, for at least 30 seconds. "
						+ "Hold it still for 3 seconds, then click \"Next\"");
			} else {
				text.setText("Leave the undocked sensor(s) undisturbed for at least 30 seconds, then click \"Next\"");
			}
			textComposite.setBackground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
			text.setBackground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
		}

		// Timer Text
		{
			timer = new Text(topLevel, SWT.READ_ONLY);
			timer.setFont(fontRegistry.get("normal+1"));
			gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
			gridData.horizontalIndent = 5;
			timer.setLayoutData(gridData);
			timer.setText("Elapsed time: 0 seconds");
		}
		setControl(topLevel);
	}

	/**
	 * Each time the page is shown the recording is timed from 0 again; leaving the page stops the
	 * timer.
	 */
	@Override
	public void setVisible(boolean visible) {
		// The page is made visible before the timer starts, so the first ticks land on a shown
		// page.
		super.setVisible(visible);
		if (visible) {
			// Going Back and then forward again disables Next once more until the timer completes
			// anew.
			pageComplete = false;
			timer.setText("Elapsed time: 0 seconds");
			wizard.startTimer();
		} else {
			// Leaving the page by Back, Next or closing stops the timer.
			wizard.stopTimer();
		}
	}

	@Override
	public void dispose() {
		// The timer must not tick into the disposed dialog.
		if (wizard != null) {
			wizard.stopTimer();
		}
		super.dispose();
	}
}
