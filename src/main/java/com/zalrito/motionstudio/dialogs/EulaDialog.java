/*
 * Shows a modal license dialog with two tabs, each an embedded browser filled with an HTML page
 * read from the plugin bundle, plus ACCEPT and DECLINE buttons that end the dialog with the OK or
 * Cancel return code. createDialogArea builds the tab folder and reads both pages line by line.
 * deferredSetText then puts each page into its browser twice: once right away and once after a
 * short delay from a background thread. The caller learns the user's choice from the value
 * returned by open().
 */
package com.zalrito.motionstudio.dialogs;

import com.zalrito.motionstudio.util.BrowserUtil;
import com.zalrito.motionstudio.util.DialogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EulaDialog extends TitleAreaDialog implements
		ISelectionChangedListener, SelectionListener {

	/**
	 * Browser on the first tab, holding the license agreement page. It is set in createDialogArea
	 * and browser2 holds the second page.
	 */
	Browser browser1;
	Browser browser2;

	/**
	 * @param parentShell
	 *            The parent shell of this dialog.
	 */
	public EulaDialog(Shell parentShell) {
		super(parentShell);

		// The dialog is resizable with a title bar, and application modal, so other windows of the
		// application take no input until it closes.
		setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.APPLICATION_MODAL);
	}

	@Override
	public void create() {
		// Title and message are set only after super.create(), since the title area widgets exist
		// only once it has run.
		super.create();
		setTitle("APDM Software End User License Agreement");
		setMessage("Important. Read Carefully.", IMessageProvider.INFORMATION);

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "ACCEPT", false);
		// DECLINE is made the default button, so pressing Enter declines rather than accepts.
		createButton(parent, IDialogConstants.CANCEL_ID, "DECLINE", true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.BORDER);
		composite.setLayout(new GridLayout(1, false));
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true,
				true);
		composite.setLayoutData(gridData);
		CTabFolder tabFolder = new CTabFolder(composite,
				DialogUtil.getCtTabFolderStyle());
		gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		tabFolder.setLayoutData(gridData);
		tabFolder.addSelectionListener(this);
		tabFolder.marginHeight = DialogUtil.getCtTabMarginHeight();

		browser1 = BrowserUtil.getBrowser(tabFolder);
		gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		StringBuffer out = new StringBuffer();
		try {
			// The platform: scheme resolves a path inside the installed plugin. Lines are appended
			// without their line breaks. If reading fails, the trace is printed and the browser
			// gets whatever was read before the failure, possibly nothing.
			URL url = new URL("platform:/plugin/com.zalrito.motionstudio/content/html/APDMSoftwareEULA.html");
			URLConnection conn = url.openConnection();
			InputStream strm = conn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(strm));
			String inputLine;

			while ((inputLine = in.readLine()) != null)
				out.append(inputLine);
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		deferredSetText(browser1, out.toString());

		browser1.setLayoutData(gridData);

		browser2 = BrowserUtil.getBrowser(tabFolder);
		gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		out = new StringBuffer();
		try {
			URL url = new URL("platform:/plugin/com.zalrito.motionstudio/content/html/APDMOpenSourceLicenses.html");
			URLConnection conn = url.openConnection();
			InputStream strm = conn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(strm));
			String inputLine;

			while ((inputLine = in.readLine()) != null)
				out.append(inputLine);
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		deferredSetText(browser2, out.toString());

		browser2.setLayoutData(gridData);

		CTabItem item1 = new CTabItem(tabFolder, SWT.NONE);
		item1.setText("APDM EULA");
		item1.setControl(browser1);

		CTabItem item2 = new CTabItem(tabFolder, SWT.NONE);
		item2.setText("Open Source Licenses");
		item2.setControl(browser2);

		// The license agreement tab is the one shown when the dialog opens.
		tabFolder.setSelection(0);

		return composite;
	}

	/**
	 * Sets the text on the browser control right away, then sets it again
	 * after a short delay on the display thread.
	 */
	void deferredSetText(final Browser brow, final String text) {
		brow.setText(text);
		Runnable rdl = new Runnable() {
			public void run() {
				try {
					Thread.sleep(200);
					Runnable invoke = () -> brow.setText(text);
					// The delayed setText is handed to the browser's Display so that it runs on
					// the UI thread rather than on this background thread.
					brow.getDisplay().execute(invoke);
				} catch (Throwable e) {
					// Errors from the sleep or the hand-off are only printed; the text set at the
					// start of the method stays in place.
					e.printStackTrace();
				}
			}
		};
		// A new thread is started on each call, so createDialogArea starts two of them, one per
		// browser.
		Thread t = new Thread(rdl, "deferred-invoke-eula");
		t.start();
	}

	@Override
	protected Point getInitialSize() {
		// Size in pixels when the dialog first opens; the shell stays resizable afterwards.
		return new Point(800, 600);
	}

	@Override
	public void selectionChanged(SelectionChangedEvent arg0) {
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent arg0) {
	}

	@Override
	public void widgetSelected(SelectionEvent arg0) {
	}
}
