package com.zalrito.common.jvm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XmlUtilCommon {

	/**
	 * Returns the matching nodes, or null when the expression does not compile.
	 */
	public static NodeList xpathQueryForNodeList(Document document, String query) {
		try {
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(query, document,
					XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null and sets a failure on returnStatus when the file cannot be read or parsed.
	 */
	public static Document parseXmlFromFile(File file, ReturnStatus returnStatus) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			returnStatus.setFailure("Could not parse XML file " + file.getAbsolutePath() + ": "
					+ e.getMessage());
			return null;
		}
	}

	/**
	 * Writes the document, indented, to filePath, creating missing folders. Returns the file, or
	 * null when it cannot be written.
	 */
	public static File persistXMLToDirectory(String filePath, Document document) {
		File file = new File(filePath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
