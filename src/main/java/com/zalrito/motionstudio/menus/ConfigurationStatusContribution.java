package com.zalrito.motionstudio.menus;

import com.zalrito.motionstudio.properties.PropertyManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Toolbar label telling whether a sensor configuration is active (PropertyManager
 * "configuration_active").
 */
public class ConfigurationStatusContribution extends WorkbenchWindowControlContribution {

	static final String ACTIVE_TEXT = "Configuration active";
	static final String INACTIVE_TEXT = "No active configuration";

	/** The label of the contribution shown in the window, null while there is none. */
	private static Label statusLabel;

	/**
	 * Shows the current configuration_active value. Call on the UI thread.
	 */
	public static void setConfigurationMode() {
		if (statusLabel == null || statusLabel.isDisposed()) {
			return;
		}
		boolean active = PropertyManager.getInstance().getBooleanPropertyValue("configuration_active");
		statusLabel.setText(active ? ACTIVE_TEXT : INACTIVE_TEXT);
	}

	@Override
	protected Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		composite.setLayout(layout);
		final Label label = new Label(composite, SWT.NONE);
		// The tool item keeps its first width, so make room for the longer text.
		GC gc = new GC(label);
		int width = Math.max(gc.textExtent(ACTIVE_TEXT).x, gc.textExtent(INACTIVE_TEXT).x);
		gc.dispose();
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gridData.widthHint = width;
		label.setLayoutData(gridData);
		statusLabel = label;
		label.addDisposeListener(e -> {
			if (statusLabel == label) {
				statusLabel = null;
			}
		});
		setConfigurationMode();
		return composite;
	}
}
