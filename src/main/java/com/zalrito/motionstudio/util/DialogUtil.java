package com.zalrito.motionstudio.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DialogUtil {

	/**
	 * The style of the tab folders in the dialogs: tabs on top, bordered.
	 */
	public static int getCtTabFolderStyle() {
		return SWT.TOP | SWT.BORDER;
	}

	/**
	 * The margin between a dialog's tab folder border and its pages.
	 */
	public static int getCtTabMarginHeight() {
		return 4;
	}

	/**
	 * Enables or disables the control, and with recursive also every control inside it.
	 */
	public static void toggleControl(Control control, boolean enabled, boolean recursive) {
		control.setEnabled(enabled);
		if (recursive && control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				toggleControl(child, enabled, true);
			}
		}
	}
}
