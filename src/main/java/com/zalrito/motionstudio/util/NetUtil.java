/*
 * Uploads one file with extra form fields as a single multipart/form-data POST. The body is built
 * in three pieces: a text head holding every field and the file part's headers, the raw file
 * bytes, and a closing boundary. Because of this split, the total length is known before sending
 * and is declared as fixed-length streaming. Progress advances once per read of up to 1 KB, and
 * the server's reply is returned as UTF-8 text.
 */
package com.zalrito.motionstudio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class NetUtil {

	/**
	 * Posts the file and the fields as multipart/form-data and returns the response body. A null
	 * field value is sent as an empty string; the monitor may be null. An HTTP error status throws
	 * IOException.
	 */
	public static String uploadFile(String url, String localFilePath, ArrayList<NameValuePair> fields, IProgressMonitor monitor) throws IOException {
		File file = new File(localFilePath);
		// A random boundary makes a clash with the file's content unlikely; it has the form
		// "----MotionStudio" followed by 32 hex digits.
		String boundary = "----MotionStudio" + UUID.randomUUID().toString().replace("-", "");

		StringBuilder head = new StringBuilder();
		for (NameValuePair field : fields) {
			String value = field.getValue() == null ? "" : field.getValue();
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(field.getName()).append("\"\r\n\r\n");
			head.append(value).append("\r\n");
		}
		head.append("--").append(boundary).append("\r\n");
		head.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n");
		head.append("Content-Type: application/octet-stream\r\n\r\n");
		byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
		byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

		long fileLength = file.length();
		// Work is counted in 1 KB units plus one. A 2,500-byte file gives 2500 / 1024 = 2, plus 1
		// = 3 units.
		SubMonitor progress = SubMonitor.convert(monitor, "Uploading " + file.getName(), (int) (fileLength / 1024) + 1);

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The declared length is head plus file plus tail, which is what the block below
			// writes in that order; fixed-length mode streams the body instead of buffering all of
			// it in memory.
			connection.setFixedLengthStreamingMode(headBytes.length + fileLength + tailBytes.length);

			try (OutputStream out = connection.getOutputStream(); InputStream in = Files.newInputStream(file.toPath())) {
				out.write(headBytes);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					progress.worked(1);
				}
				out.write(tailBytes);
			}

			// For an HTTP error status, getInputStream throws IOException, which leaves the method
			// before anything is returned.
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				return body.toString(StandardCharsets.UTF_8);
			}
		} finally {
			// Runs on both success and failure, so the connection is released and the monitor
			// finished either way.
			connection.disconnect();
			progress.done();
		}
	}
}
