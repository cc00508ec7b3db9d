/*
 * Shows a message fetched from the first configured update site in a modal dialog, unless the user
 * earlier chose not to see that same message again. shouldRender must run first: it downloads the
 * page, stores its text and MD5 hash in static fields, and compares the hash with the one saved in
 * application properties. createDialogArea then renders the stored text. When the check box is
 * ticked, the Acknowledge button saves the hash, so an edited message yields a new hash and shows
 * again. Links clicked in the message open in the system browser.
 */
package com.zalrito.motionstudio.dialogs;

import com.zalrito.common.jvm.util.CryptUtil;
import com.zalrito.common.util.Log;
import com.zalrito.motionstudio.ApplicationWorkbenchWindowAdvisor;
import com.zalrito.motionstudio.properties.ApplicationPropertyManager;
import com.zalrito.motionstudio.util.BrowserUtil;
import com.zalrito.motionstudio.util.Console;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class StartupMessageDialog extends TitleAreaDialog implements
		ISelectionChangedListener, SelectionListener {

	Browser browser;
	Button stopTellingMeButton;
	/**
	 * MD5 of messageContents, set by shouldRender and saved by the Acknowledge button when the
	 * check box is ticked.
	 */
	static String messageHash;

	/**
	 * HTML text of the last fetched message, read by createDialogArea when the dialog is built.
	 */
	static String messageContents;

	static String urlString = "platform:/plugin/com.zalrito.motionstudio/content/html/test_startup_message.html";

	/**
	 * @param parentShell
	 *            The parent shell of this dialog.
	 */
	public StartupMessageDialog(Shell parentShell) {
		super(parentShell);

		setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.APPLICATION_MODAL);
	}

	@Override
	public void create() {
		super.create();
		setTitle("Important Message");
		setMessage("Read Carefully.", IMessageProvider.INFORMATION);

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The button bar gets two columns, one for the check box and one for the Acknowledge
		// button. The superclass method is not called, so no OK or Cancel buttons are added.
		parent.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.END, GridData.FILL, true, false);
		parent.setLayoutData(gd);

		stopTellingMeButton = new Button(parent, SWT.CHECK);
		stopTellingMeButton.setText("Don't show this message again");
		stopTellingMeButton.setSelection(false);

		Button acknowledgeButton = new Button(parent, SWT.PUSH);
		acknowledgeButton.setText("Acknowledge");
		acknowledgeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Saving the hash makes shouldRender return false for as long as the message on
				// the update site stays the same.
				if (stopTellingMeButton.getSelection()) {
					ApplicationPropertyManager
							.getInstance()
							.setPropertyValue(
									ApplicationPropertyManager.STARTUP_MESSAGE_ACCEPT_MD5_HASH,
									messageHash);
				}
				close();
			}
		});
		parent.getShell().setDefaultButton(acknowledgeButton);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.BORDER);
		composite.setLayout(new GridLayout(1, false));
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true,
				true);
		composite.setLayoutData(gridData);

		browser = BrowserUtil.getBrowser(composite);
		// Links in the message are opened in the system browser
		browser.addLocationListener(new LocationListener() {

			@Override
			public void changing(LocationEvent event) {
				// Every navigation other than about:blank is cancelled inside the embedded
				// browser. Targets with an http or https scheme are opened externally, and
				// locations with any other scheme simply go nowhere.
				if (!"about:blank".equals(event.location)) {
					event.doit = false;
					if (isWebLink(event.location)) {
						Program.launch(event.location);
					}

				}

			}

			@Override
			public void changed(LocationEvent event) {
			}
		});
		gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		// messageContents is static and only shouldRender fills it, so that call must come before
		// the dialog is opened.
		browser.setText(messageContents);
		browser.setLayoutData(gridData);

		return parent;

	}

	/**
	 * Parses the location as a URI and compares its scheme ignoring case. For example, a scheme of
	 * HTTPS gives true and a scheme of file gives false; null or an unparsable location also gives
	 * false.
	 */
	private static boolean isWebLink(String location) {
		if (location == null) {
			return false;
		}
		try {
			String scheme = new URI(location).getScheme();
			return "http".equalsIgnoreCase(scheme)
					|| "https".equalsIgnoreCase(scheme);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	@Override
	protected Point getInitialSize() {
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

	/**
	 * Returns true only when a message was fetched and its hash differs from the stored
	 * acknowledged hash. As a side effect, it sets messageContents and messageHash for the dialog.
	 */
	public static boolean shouldRender() {

		List<String> configuredUpdateSitesList = ApplicationWorkbenchWindowAdvisor.configuredUpdateSites;
		if (configuredUpdateSitesList == null
				|| configuredUpdateSitesList.isEmpty()) {
			return false;
		}
		// Only the first configured update site is checked, even when several are configured.
		String updateSite = configuredUpdateSitesList.get(0);
		StringBuffer out = new StringBuffer();
		try {
			Log.getInstance().logInfo(
					"Checking update site for startup message: " + updateSite);
			// The page is expected at startup_message.html under the site. Its lines are joined
			// without line breaks before hashing, so the hash is taken over that joined text.
			URL url = new URL(updateSite + "/startup_message.html");
			URLConnection conn = url.openConnection();
			InputStream strm = conn.getInputStream();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(strm))) {
				String inputLine;
				while ((inputLine = in.readLine()) != null)
					out.append(inputLine);
			}

			messageContents = out.toString();
			messageHash = CryptUtil.md5(messageContents);
			String acknowledgedMessageHash = ApplicationPropertyManager
					.getInstance()
					.getPropertyValue(
							ApplicationPropertyManager.STARTUP_MESSAGE_ACCEPT_MD5_HASH);

			// A matching stored hash means the user already ticked the check box for this exact
			// message text.
			if (acknowledgedMessageHash != null
					&& acknowledgedMessageHash.equals(messageHash)) {
				return false;
			}
			return true;
		} catch (FileNotFoundException e1) {
			Console.writeToLogConsole("No starup notifications found");
		} catch (Exception e1) {
			Log.getInstance().logError(
					"Error checking for update message: " + updateSite);
			e1.printStackTrace();
		}
		return false;

	}
}
