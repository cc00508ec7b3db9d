/*
 * Shows one data file in an embedded browser that loads a page from the local HTTP server on the
 * plugin's Jetty port. init runs before createPartControl and builds dataFile from the view's
 * secondary id. doBrowserView then lays out the parent and, when a file is set, reads the
 * FileFormatVersion attribute from the root group of .h5 files. It builds a URL that passes the
 * encoded canonical path as dataFile and that version as fileType.
 */
package com.zalrito.motionstudio.views;

import com.zalrito.common.hdf.util.HDFUtils;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.util.BrowserUtil;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.Attribute;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public class RawDataView extends ViewPart {

	Composite parent = null;
	File dataFile;
	Browser browser;

	@Override
	public void createPartControl(Composite parent) {

		this.parent = parent;

		doBrowserView();

	}

	private void doBrowserView() {

		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, true));

		// With no file set, no browser is created and the view stays empty.
		if (dataFile != null) {

			browser = BrowserUtil.getBrowser(parent);

			GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
			browser.setLayoutData(gridData);

			Integer jettyPort = Activator.getJettyPort();

			// HDF5 files carry their format version; other files are served as version 0
			int version = 0;
			// Stays empty if the canonical path cannot be read, so the extension check fails, the
			// version stays 0 and the URL carries an empty dataFile.
			String fileName = "";

			try {
				fileName = dataFile.getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
			}

			H5File file = null;
			try {
				String ext = FilenameUtils.getExtension(fileName);
				// String.equals is case-sensitive, so a name ending in ".H5" is not read and is
				// served as version 0.
				if (ext.equals("h5")) {
					file = HDFUtils.openFileReadOnly(fileName);
					Group root = HDFUtils.getRoot(file);
					Attribute attr = HDFUtils.getAttributeForGroup(root,
							"FileFormatVersion");

					// Only the first int of the attribute value is used. A missing attribute or a
					// value of another type throws here, is caught below, and leaves version at 0.
					version = ((int[]) attr.getValue())[0];
				}
			} catch (Exception e) {
				e.printStackTrace();
				LoggingUtil.logInfo("Unable to get file version", e);
			} finally {
				// Closing in finally releases the HDF5 handle even when reading the attribute
				// failed.
				if (file != null) {
					try {
						file.close();
					} catch (HDF5Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Encoding escapes separators and spaces, so "/data/a b.h5" is sent as
			// "%2Fdata%2Fa+b.h5".
			String url = "http://127.0.0.1:" + jettyPort
					+ "/static/html/raw_data_view.html?dataFile="
					+ URLEncoder.encode(fileName, StandardCharsets.UTF_8)
					+ "&fileType=" + version;

			Console.writeToLogConsole("Raw data view served at URL: " + url);

			browser.setUrl(url);
		}

	}

	@Override
	public void setFocus() {

	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// The one-argument init stores the site; the memento is ignored.
		init(site);
		// the secondary id holds the file path with ':' encoded as ';'
		String secondaryId = site.getSecondaryId();
		String filePath = secondaryId.replace(";", ":");
		// Setting the file here is what lets doBrowserView open a browser later; for example,
		// "C;/data/trial.h5" becomes "C:/data/trial.h5".
		dataFile = new File(filePath);
		setPartName(dataFile.getName());
	}

}
