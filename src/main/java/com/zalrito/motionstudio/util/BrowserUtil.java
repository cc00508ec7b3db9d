package com.zalrito.motionstudio.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

public class BrowserUtil {

	/**
	 * Creates the embedded browser (the platform's default engine, WebKit on Linux).
	 */
	public static Browser getBrowser(Composite parent) {
		return new Browser(parent, SWT.NONE);
	}
}
