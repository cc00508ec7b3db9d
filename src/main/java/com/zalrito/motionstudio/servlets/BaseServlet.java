package com.zalrito.motionstudio.servlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

/**
 * Common code of the servlets: copies a resource or a file to the response.
 */
public abstract class BaseServlet extends HttpServlet {

	private static final long serialVersionUID = 2381407752930911527L;

	/**
	 * Copies the resource at the URL to the response, with the content type taken from its
	 * extension; 404 when the URL is null or cannot be opened.
	 */
	protected void serveUrl(HttpServletResponse aResponse, URL url) throws ServletException, IOException {
		if (url == null) {
			aResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		InputStream in;
		try {
			in = url.openStream();
		} catch (FileNotFoundException e) {
			aResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			aResponse.setContentType(getContentType(url.getPath()));
			copy(in, aResponse.getOutputStream());
		} finally {
			in.close();
		}
	}

	/**
	 * Copies the file to the response; the content type is the one the caller has set.
	 */
	protected void serveFile(HttpServletResponse aResponse, File file) throws ServletException, IOException {
		aResponse.setContentLengthLong(file.length());
		try (InputStream in = new FileInputStream(file)) {
			copy(in, aResponse.getOutputStream());
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
		out.flush();
	}

	private static String getContentType(String path) {
		switch (FilenameUtils.getExtension(path).toLowerCase()) {
		case "html":
		case "htm":
			return "text/html";
		case "js":
			return "application/javascript";
		case "css":
			return "text/css";
		case "png":
			return "image/png";
		case "jpg":
			return "image/jpeg";
		case "gif":
			return "image/gif";
		case "svg":
			return "image/svg+xml";
		case "json":
			return "application/json";
		case "mp4":
			return "video/mp4";
		case "txt":
			return "text/plain";
		default:
			return "application/octet-stream";
		}
	}
}
