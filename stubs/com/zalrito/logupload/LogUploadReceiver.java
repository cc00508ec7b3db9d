// Stand-in for the vendor's log-upload endpoint (LoggingUtil.log_upload_path), which cannot be had:
// a local HTTP receiver that keeps each multipart upload in a folder and answers with the XML result.
package com.zalrito.logupload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LogUploadReceiver {

	public static final String PATH = "/cgi-bin/upload.cgi";

	/** The form fields LoggingUtil.uploadLog sends with every archive. */
	static final String[] REQUIRED_FIELDS = { "email", "ticket", "notes" };

	private final File storeFolder;

	private HttpServer server;

	private int uploadCount = 0;

	public LogUploadReceiver(File storeFolder) {
		this.storeFolder = storeFolder;
	}

	/** Listens on 127.0.0.1; port 0 picks a free port. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String result;
		try {
			result = receive(exchange);
		} catch (IOException e) {
			result = "Error: " + e.getMessage();
		}
		String text = result.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String xml = "<response><result>" + text + "</result></response>";
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Returns "Success" after storing the upload, otherwise the reason it was refused. */
	private String receive(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			return "Error: POST expected";
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (boundaryAt < 0) {
			return "Error: multipart/form-data expected";
		}
		String boundary = contentType.substring(boundaryAt + "boundary=".length()).replace("\"", "");
		byte[] body = exchange.getRequestBody().readAllBytes();

		Map<String, String> fields = new LinkedHashMap<>();
		String fileName = null;
		byte[] fileContent = null;
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// The leading CRLF lets the first boundary match the same delimiter as the others.
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int at = indexOf(data, delimiter, 0);
		while (at >= 0) {
			int partStart = at + delimiter.length;
			if (partStart + 2 > data.length || (data[partStart] == '-' && data[partStart + 1] == '-')) {
				break;
			}
			partStart += 2;
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			int next = indexOf(data, delimiter, partStart);
			if (headersEnd < 0 || next < 0 || headersEnd > next) {
				return "Error: malformed multipart body";
			}
			String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
			String name = headerParameter(headers, "name");
			String partFileName = headerParameter(headers, "filename");
			if (partFileName != null) {
				fileName = new File(partFileName).getName();
				fileContent = content;
			} else if (name != null) {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}

		for (String required : REQUIRED_FIELDS) {
			if (!fields.containsKey(required)) {
				return "Error: missing field " + required;
			}
		}
		if (fileName == null || fileName.isEmpty() || fileContent == null || fileContent.length == 0) {
			return "Error: missing or empty file";
		}

		File uploadFolder = nextUploadFolder();
		Files.write(new File(uploadFolder, fileName).toPath(), fileContent);
		Properties stored = new Properties();
		stored.putAll(fields);
		try (OutputStream out = new FileOutputStream(new File(uploadFolder, "fields.properties"))) {
			stored.store(out, "form fields of " + fileName);
		}
		return "Success";
	}

	private synchronized File nextUploadFolder() throws IOException {
		File folder;
		do {
			uploadCount++;
			folder = new File(storeFolder, "upload-" + uploadCount);
		} while (folder.exists());
		if (!folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		return folder;
	}

	/** The quoted value of a Content-Disposition parameter, or null. */
	private static String headerParameter(String headers, String parameter) {
		String key = " " + parameter + "=\"";
		int start = headers.indexOf(key);
		if (start < 0) {
			key = ";" + parameter + "=\"";
			start = headers.indexOf(key);
		}
		if (start < 0) {
			return null;
		}
		start += key.length();
		int end = headers.indexOf('"', start);
		return end < 0 ? null : headers.substring(start, end);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Usage: LogUploadReceiver <store folder> [port]; prints the URL to set as log_upload_path. */
	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "log-uploads");
		LogUploadReceiver receiver = new LogUploadReceiver(folder);
		receiver.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Receiving log uploads at " + receiver.getUrl() + " into " + folder.getAbsolutePath());
	}
}
