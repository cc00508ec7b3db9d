/*
 * Keeps a process-wide list of recording sessions, each with a file name, start and end epochs,
 * configured case IDs and monitor labels, notes and timestamped annotations. The list is stored in
 * a hidden XML file in the workspace directory. getLoggedRecordings loads that file once and
 * caches the list and file path in static fields. Callers change the cached list, and persistXML
 * then rewrites the whole file from it. Because persistXML uses the list and path that the load
 * sets, getLoggedRecordings must run before it.
 */
package com.zalrito.motionstudio.models;

import com.zalrito.common.jvm.util.FileUtil;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.common.jvm.util.XmlUtilCommon;
import com.zalrito.motionstudio.dialogs.MessageDialogWithDetails;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.util.WorkspaceUtil;
import com.zalrito.motionstudio.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoggedRecording {

	/**
	 * Column headers for showing the recordings in a table.
	 */
	private static final String[] tableFields = { "Start Date", "Duration", "Notes" };
	/**
	 * Null until the first load; after that it is never reset, so changes made to the file on disk
	 * are not reread.
	 */
	private static List<LoggedRecording> loggedRecordings;
	private static String loggedDataFilePath;
	private static String LOGGED_DATA_FILE = ".loggedRecordings.xml";

	public static List<LoggedRecording> getLoggedRecordings() {

		if (loggedRecordings != null) {
			return loggedRecordings;
		}

		loggedDataFilePath = WorkspaceUtil.getWorkspaceDirectoryAsFilePath() + File.separator + LOGGED_DATA_FILE;

		File loggedRecordingFile = new File(loggedDataFilePath);

		// A missing file leaves the document null, and an empty list is created and cached.
		Document loggedRecordingsDocument = null;
		if (loggedRecordingFile.exists()) {
			ReturnStatus returnStatus = new ReturnStatus();
			loggedRecordingsDocument = XmlUtilCommon.parseXmlFromFile(loggedRecordingFile, returnStatus);
			// On a parse failure the error is shown, the file is backed up since the next save
			// replaces it, and the list below stays empty.
			if (returnStatus.failure()) {
				// The current time in milliseconds makes each backup name unique, so repeated
				// failures do not overwrite earlier backups.
				String backupFileName = WorkspaceUtil.getWorkspaceDirectoryAsFilePath() + File.separator + ".loggedRecordings." + System.currentTimeMillis() + ".backup.xml";
				MessageDialogWithDetails.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"Logged Recording Information Storage Error",
						"Error encountered reading video data information file at: " + loggedDataFilePath + " A backup of your logged recording journal is being made at " + backupFileName,
						returnStatus.getMessageWithException());
				try {
					FileUtil.copyFolder(loggedRecordingFile, new File(backupFileName), true);
				} catch (IOException e1) {
					MessageDialogWithDetails.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"Logged Recording Information Storage Error", "Could not make the backup at " + backupFileName + ". The journal is replaced on the next save.", e1);
				}
			}
		}

		try {

			// The list is assigned before parsing, so if an exception occurs partway, the records
			// read so far stay cached and are returned.
			loggedRecordings = new ArrayList<LoggedRecording>();

			if (loggedRecordingsDocument != null) {

				// The XPath matches loggedRecording elements at any depth, not only under the
				// root.
				NodeList loggedRecordingElements = XmlUtilCommon.xpathQueryForNodeList(loggedRecordingsDocument, "//loggedRecording");

				for (int i = 0; i < loggedRecordingElements.getLength(); i++) {
					Element loggedRecordingElement = (Element) loggedRecordingElements.item(i);
					LoggedRecording loggedRecording = new LoggedRecording();

					loggedRecording.setFileName(loggedRecordingElement.getAttribute("fileName"));
					// A missing or non-numeric epoch attribute makes Long.valueOf throw, which
					// stops parsing and jumps to the catch below.
					loggedRecording.setStartEpoch(Long.valueOf(loggedRecordingElement.getAttribute("startEpoch")));
					loggedRecording.setEndEpoch(Long.valueOf(loggedRecordingElement.getAttribute("endEpoch")));
					loggedRecording.setConfiguredCaseIDs(loggedRecordingElement.getAttribute("configuredCaseIDs"));
					loggedRecording.setConfiguredMonitorLabels(loggedRecordingElement.getAttribute("configuredMonitorLabels"));

					// set notes
					Element notesEle = XmlUtil.getChildByTagName(loggedRecordingElement, "notes");
					if (notesEle != null) {
						loggedRecording.setNotes(notesEle.getTextContent());
					} else {
						loggedRecording.setNotes("");
					}

					// getElementsByTagName searches all descendants of this recording element.
					NodeList annotationElements = loggedRecordingElement.getElementsByTagName("annotation");

					for (int j = 0; j < annotationElements.getLength(); j++) {
						Element annotationElement = (Element) annotationElements.item(j);
						loggedRecording.addAnnotation(Long.valueOf(annotationElement.getAttribute("epochTime")), annotationElement.getAttribute("value"));
					}

					loggedRecordings.add(loggedRecording);

				}
			}
		} catch (Exception e) {

			// Reached on any error while building records; the file is backed up the same way as
			// after a parse failure, and the partial list is kept.
			String backupFileName = WorkspaceUtil.getWorkspaceDirectoryAsFilePath() + File.separator + ".loggedRecordings." + System.currentTimeMillis() + ".backup.xml";

			MessageDialogWithDetails.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"Logged Recording Information Storage Error",
					"Error encountered reading video data information file at: " + loggedDataFilePath + " A backup of your logged recording journal is being made at " + backupFileName, e);

			File dst = new File(backupFileName);
			try {
				FileUtil.copyFolder(loggedRecordingFile, dst, true);
			} catch (IOException e1) {
				MessageDialogWithDetails.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"Logged Recording Information Storage Error", "Could not make the backup at " + backupFileName + ". The journal is replaced on the next save.", e1);
			}
		}

		return loggedRecordings;

	}

	public static String[] getTableFields() {
		return tableFields;
	}

	/**
	 * Builds a new document with a loggedRecordings root on every call and writes it to the path
	 * computed during loading. Failures are shown in a dialog and logged, not thrown.
	 */
	public static void persistXML() {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		Document loggedRecordingsDocument;
		Element root = null;
		try {

			docBuilder = docFactory.newDocumentBuilder();
			loggedRecordingsDocument = docBuilder.newDocument();
			root = loggedRecordingsDocument.createElement("loggedRecordings");
			loggedRecordingsDocument.appendChild(root);

			for (LoggedRecording loggedRecording : loggedRecordings) {
				loggedRecording.toXML(loggedRecordingsDocument, root);
			}

			XmlUtilCommon.persistXMLToDirectory(loggedDataFilePath, loggedRecordingsDocument);

		} catch (Exception e) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Logged Recording Storage Error", "Error encountered creating logged recording store.");
			LoggingUtil.logError("Error encountered creating logged recording store.", e);
		}
	}

	private String fileName;

	private long startEpoch;

	private long endEpoch;

	/**
	 * Kept in insertion order; addAnnotation appends, and loading adds annotations in document
	 * order.
	 */
	private List<LoggedAnnotation> loggedAnnotations = new ArrayList<LoggedAnnotation>();

	private String configuredCaseIDs;

	private String configuredMonitorLabels;

	private String notes;

	public void addAnnotation(long epoch, String annotation) {
		LoggedAnnotation newAnnotation = new LoggedAnnotation();
		newAnnotation.setEpochTime(epoch);
		newAnnotation.setValue(annotation);
		loggedAnnotations.add(newAnnotation);
	}

	public String getConfiguredCaseIDs() {
		return configuredCaseIDs;
	}

	public String getConfiguredMonitorLabels() {
		return configuredMonitorLabels;
	}

	/**
	 * Has the same units as the stored epochs, and is negative if the end is before the start.
	 */
	public long getDuration() {
		return getEndEpoch() - getStartEpoch();
	}

	public long getEndEpoch() {
		return endEpoch;
	}

	public String getFileName() {
		return fileName;
	}

	public List<LoggedAnnotation> getLoggedAnnotations() {
		return loggedAnnotations;
	}

	public String getNotes() {
		return notes;
	}

	public long getStartEpoch() {
		return startEpoch;
	}

	public void setConfiguredCaseIDs(String configuredCaseIDs) {
		this.configuredCaseIDs = configuredCaseIDs;
	}

	public void setConfiguredMonitorLabels(String configuredMonitorLabels) {
		this.configuredMonitorLabels = configuredMonitorLabels;
	}

	public void setEndEpoch(long endEpoch) {
		this.endEpoch = endEpoch;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Replaces the list reference itself, so later addAnnotation calls append to the list passed
	 * in.
	 */
	public void setLoggedAnnotations(ArrayList<LoggedAnnotation> loggedAnnotations) {
		this.loggedAnnotations = loggedAnnotations;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setStartEpoch(long startEpoch) {
		this.startEpoch = startEpoch;
	}

	/**
	 * Writes the same attribute names that getLoggedRecordings reads, so a saved record loads back
	 * with the same values. A notes element is always written, and each annotation adds its own
	 * element through LoggedAnnotation.toXML.
	 */
	public void toXML(Document doc, Element rootEle) throws IOException {
		Element ele = doc.createElement("loggedRecording");
		rootEle.appendChild(ele);

		ele.setAttribute("fileName", getFileName());
		ele.setAttribute("startEpoch", String.valueOf(getStartEpoch()));
		ele.setAttribute("endEpoch", String.valueOf(getEndEpoch()));
		ele.setAttribute("configuredCaseIDs", getConfiguredCaseIDs());
		ele.setAttribute("configuredMonitorLabels", getConfiguredMonitorLabels());

		Element notesEle = doc.createElement("notes");
		ele.appendChild(notesEle);
		notesEle.setTextContent(getNotes());

		for (LoggedAnnotation annotation : loggedAnnotations) {
			annotation.toXML(doc, ele);
		}
	}
}
