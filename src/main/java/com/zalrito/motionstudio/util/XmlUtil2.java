/*
 * DOM helpers that find direct children by tag name or by tag and attribute value, compute the
 * largest int id among elements of a given name, and evaluate XPath queries for a single node.
 * Documents are parsed from a plugin's folder, from the working data folder or from a string, and
 * can be saved under the working folder. Disk paths come from WorkspaceUtil, and file reads and
 * writes go through XmlUtilCommon. String parsing disables namespaces, DTD loading and external
 * entities, and it logs errors and returns null.
 */
package com.zalrito.motionstudio.util;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.common.jvm.util.XmlUtilCommon;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil2 {

	/**
	 * Checks only parent's direct children and returns the first element whose tag matches and
	 * whose attribute is present with exactly attributeValue. Returns null when none match.
	 */
	public static Element getChildByTagAndAttribute(Element parent,
			String tagName, String attributeName, String attributeValue) {
		NodeList children = parent.getChildNodes();
		for (int iNode = 0; iNode < children.getLength(); iNode++) {
			Node child = children.item(iNode);
			if (child instanceof Element element
					&& element.getTagName().equals(tagName)) {
				// A missing attribute gives a null node and never matches, even when
				// attributeValue is empty.
				if (element.getAttributeNode(attributeName) != null
						&& element.getAttributeNode(attributeName)
								.getValue().equals(attributeValue)) {
					return element;
				}
			}
		}

		// we didn't find it
		return null;
	}

	/**
	 * Returns the first direct child element with tagName, or null; nested elements are ignored.
	 */
	public static Element getChildByTagName(Element parent, String tagName) {
		NodeList children = parent.getChildNodes();
		for (int iNode = 0; iNode < children.getLength(); iNode++) {
			Node child = children.item(iNode);
			if (child instanceof Element element
					&& element.getTagName().equals(tagName)) {
				return element;
			}
		}

		// we didn't find it
		return null;
	}

	/**
	 * Searches the whole document for elements named elementType and returns the largest id
	 * attribute, or 0 when there are none. For example, ids 2, 9 and 4 give 9. An id that does not
	 * parse as an int throws NumberFormatException.
	 */
	public static int highestUniqueId(Document doc, String elementType) {
		NodeList nodeList = XmlUtilCommon.xpathQueryForNodeList(doc, "//"
				+ elementType);
		int highestId = 0;

		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element) nodeList.item(i);
			String idString = element.getAttribute("id");
			int id = Integer.valueOf(idString);
			if (id > highestId) {
				highestId = id;
			}
		}
		return highestId;
	}

	/**
	 * The file is read from the plugin's root folder on disk, with fileName appended after a
	 * slash.
	 */
	public static Document parseXmlFromPluginFile(String fileName,
			String pluginName, ReturnStatus returnStatus) {
		File workingDirectory = WorkspaceUtil.getPluginFolder(pluginName);
		String filePath = workingDirectory.getAbsolutePath() + "/" + fileName;
		File inputXML = new File(filePath);
		return XmlUtilCommon.parseXmlFromFile(inputXML, returnStatus);
	}

	public static Document parseXMLFromString(String xmlString) {
		// The parser reads the string's characters, so no charset comes between them.
		InputSource xmlStream = new InputSource(new StringReader(xmlString));
		// Any failure, including a feature the factory does not support, is logged, and the method
		// returns null.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try {
			dbf.setNamespaceAware(false);
			dbf.setValidating(false);
			dbf.setFeature("http://xml.org/sax/features/namespaces", false);
			dbf.setFeature("http://xml.org/sax/features/validation", false);
			dbf.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
					false);
			// Turning off DTD grammar and external DTD loading keeps the parser from reading a
			// DOCTYPE's DTD.
			dbf.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			// Do not resolve external entities
			dbf.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			dbf.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(xmlStream);
		} catch (SAXException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e); //$NON-NLS-1$
		} catch (IOException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e); //$NON-NLS-1$
		} catch (ParserConfigurationException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e); //$NON-NLS-1$
		}
		return doc;
	}

	/**
	 * Note: this will open/read the file from the working directory
	 */
	public static Document parseXmlFromWorkspaceFile(String fileName,
			ReturnStatus returnStatus) {
		// Getting the working folder can also drop stale history entries and rewrite data_folder.
		IPath workingDirectory = WorkspaceUtil.getWorkingDataDirectory();
		String filePath =
				WorkspaceUtil.getFilePathFromWorkspacePath(workingDirectory)
						+ "/" + fileName;
		File inputXML = new File(filePath);
		return XmlUtilCommon.parseXmlFromFile(inputXML, returnStatus);
	}

	/**
	 * relativeFilePath may include subfolders. It is appended to the working folder's disk
	 * location and passed to XmlUtilCommon.
	 */
	public static File persistXMLToWorkingDirectory(String relativeFilePath,
			Document document) {
		IPath workingDirectory = WorkspaceUtil.getWorkingDataDirectory();
		String filePath =
				WorkspaceUtil.getFilePathFromWorkspacePath(workingDirectory)
						+ "/" + relativeFilePath;
		return XmlUtilCommon.persistXMLToDirectory(filePath, document);
	}

	/**
	 * Evaluates the query against object, returning its first matching node in document order or
	 * null. Compile or evaluation errors are logged and also give null.
	 */
	public static Node xpathQueryForNode(Object object, String query) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();

		Node result = null;

		try {
			XPathExpression expr = xpath.compile(query);
			result = (Node) expr.evaluate(object, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e); //$NON-NLS-1$
		}

		return result;
	}

}
