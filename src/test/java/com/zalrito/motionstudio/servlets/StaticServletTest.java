package com.zalrito.motionstudio.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrito.common.hdf.util.Hdf5Recordings;
import com.zalrito.motionstudio.InProcessPlatform;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Posts export requests to StaticServlet mapped at /static, as plugin.xml registers it, on a Jetty server
 * on 127.0.0.1, for files of the in-process platform's workspace. Serving the bundle's content/ needs the
 * running bundle: StartIT covers it.
 */
public class StaticServletTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Server server;
	private static String base;
	private static File workspace;

	@BeforeClass
	public static void startServer() throws Exception {
		workspace = InProcessPlatform.start();
		// mkdirs makes sure the folder exists before the tests write recordings into it.
		workspace.mkdirs();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(StaticServlet.class, "/static/*");
		server.setHandler(context);
		server.start();
		// No port was set, so the connector binds a free one on start; getLocalPort gives its
		// number only after server.start().
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
		InProcessPlatform.stop();
	}

	@Test
	public void exportsHdf5AndCsvFilesAsJson() throws Exception {
		File h5 = Hdf5Recordings.write(new File(workspace, "rec.h5"), "SI-000123", 123, 4);
		// The options use unquoted keys, so the servlet must accept that relaxed JSON. With
		// signals null, the test expects all three signals of the written sensor back.
		JsonNode json = post("motionstudio", h5.getPath(), "{signals:null,maxSamples:2000}");
		assertEquals(5, json.get("fileFormatVersion").asInt());
		JsonNode sensor = json.get("sensors").get(0);
		assertEquals("SI-000123", sensor.get("caseId").asText());
		assertEquals(3, sensor.get("signals").size());
		// The path reads the second signal, its fourth sample, and that sample's third value,
		// compared to within 1e-12.
		assertEquals(103.2, sensor.get("signals").get(1).get("samples").get(3).get(2).asDouble(), 1e-12);
		// A signal list naming only Gyroscope narrows the sensor to that one signal.
		json = post("mobilitylab", h5.getPath(), "{signals:[\"Gyroscope\"],maxSamples:0}");
		assertEquals("Gyroscope", json.get("sensors").get(0).get("signals").get(0).get("name").asText());
		assertEquals(1, json.get("sensors").get(0).get("signals").size());

		File csv = new File(workspace, "rec.csv");
		// Column headers take the form case id/signal/axis. The CSV export is expected to report
		// format version 0, and the second row's first axis gives 0.75.
		Files.writeString(csv.toPath(), "Time,SI-000123/Gyroscope/X,SI-000123/Gyroscope/Y,SI-000123/Gyroscope/Z\n"
				+ "0,0.5,0.25,1\n1000,0.75,0.5,2\n");
		json = post("motionstudio", csv.getPath(), "{}");
		assertEquals(0, json.get("fileFormatVersion").asInt());
		assertEquals(0.75, json.get("sensors").get(0).get("signals").get(0).get("samples").get(1).get(0).asDouble(), 0);
	}

	@Test
	public void sendsNoDataOnBadRequests() throws Exception {
		File h5 = Hdf5Recordings.write(new File(workspace, "other.h5"), "SI-000123", 123, 4);
		File notes = new File(workspace, "notes.txt");
		Files.writeString(notes.toPath(), "notes");
		// An empty string means the response had no readable body from either the input or the
		// error stream.
		assertEquals("", text("motionstudio", notes.getPath()));
		assertEquals("", text("mobilityclinic", h5.getPath()));
		assertEquals("", text("unknown", h5.getPath()));
		// A missing file may still produce some body, so the test checks only that no sensors
		// appear.
		assertFalse(text("motionstudio", new File(workspace, "missing.h5").getPath()).contains("sensors"));
		// a recording outside the workspace is not read
		File outside = Hdf5Recordings.write(new File(folder.getRoot(), "outside.h5"), "SI-000123", 123, 4);
		assertEquals("", text("motionstudio", outside.getPath()));
		// A path that climbs back out of the workspace with .. must be refused, just like a plain
		// outside path.
		assertEquals("", text("motionstudio", workspace.getPath() + "/../outside.h5"));
	}

	private static JsonNode post(String requestType, String dataFile, String options) throws Exception {
		return new ObjectMapper().readTree(request(requestType, dataFile, options));
	}

	private static String text(String requestType, String dataFile) throws Exception {
		return request(requestType, dataFile, "{}");
	}

	private static String request(String requestType, String dataFile, String options) throws Exception {
		// Each value is URL-encoded as UTF-8, so quotes, braces and slashes in options and paths
		// reach the servlet as form parameters.
		String body = "requestType=" + URLEncoder.encode(requestType, StandardCharsets.UTF_8) + "&dataFile="
				+ URLEncoder.encode(dataFile, StandardCharsets.UTF_8) + "&options="
				+ URLEncoder.encode(options, StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/static").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Status 400 and above is read from the error stream, which can be null when there is no
		// body. The null becomes "", so callers see an error without a body the same way as an
		// empty success.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		try (InputStream stream = in) {
			return stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
