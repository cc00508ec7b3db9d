package com.zalrito.motionstudio.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

/**
 * Posts export requests to StaticServlet mapped at /static, as plugin.xml registers it, on a
 * Jetty server on 127.0.0.1. Serving the bundle's content/ (GET) needs the running bundle and is
 * left to the integration test. Run with -Djava.library.path at the HDF5 JNI folder.
 */
public class StaticServletTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final String CASE_ID = "SI-000123";
	private static final long[] TIME = { 1700000000000000L, 1700000000007812L, 1700000000015625L };
	private static final double[][][] SIGNALS = {
			{ { 0.1, 0.2, 9.8 }, { 0.3, -0.2, 9.7 }, { 0.0, 0.1, 9.9 } },
			{ { 0.01, -0.02, 0.03 }, { 0.02, 0.0, -0.01 }, { -0.03, 0.01, 0.0 } },
			{ { 20.5, -3.0, 40.0 }, { 21.0, -2.5, 39.5 }, { 20.0, -3.5, 40.5 } } };
	private static final String[] NAMES = { "Accelerometer", "Gyroscope", "Magnetometer" };

	private static Server server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(StaticServlet.class, "/static/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void exportsHdf5FileAsJson() throws Exception {
		File h5 = writeHdf5(new File(folder.getRoot(), "rec.h5"));
		JsonNode json = new ObjectMapper().readTree(post("motionstudio", h5.getPath(), "{signals:null,maxSamples:2000}"));
		assertEquals(5, json.get("fileFormatVersion").asInt());
		assertRecording(json, NAMES);

		json = new ObjectMapper().readTree(post("mobilitylab", h5.getPath(), "{signals:[\"Gyroscope\"],maxSamples:0}"));
		assertRecording(json, new String[] { "Gyroscope" });
	}

	@Test
	public void exportsCsvFileAsJson() throws Exception {
		StringBuilder csv = new StringBuilder("Time");
		for (String name : NAMES) {
			for (String axis : new String[] { "X", "Y", "Z" }) {
				csv.append(',').append(CASE_ID).append('/').append(name).append('/').append(axis);
			}
		}
		for (int i = 0; i < TIME.length; i++) {
			csv.append('\n').append(TIME[i]);
			for (double[][] samples : SIGNALS) {
				for (double v : samples[i]) {
					csv.append(',').append(v);
				}
			}
		}
		File file = new File(folder.getRoot(), "rec.csv");
		Files.write(file.toPath(), (csv + "\n").getBytes(StandardCharsets.UTF_8));

		JsonNode json = new ObjectMapper().readTree(post("motionstudio", file.getPath(), "{signals:null,maxSamples:2000}"));
		assertEquals(0, json.get("fileFormatVersion").asInt());
		assertRecording(json, NAMES);
	}

	@Test
	public void sendsNoDataOnBadRequests() throws Exception {
		File text = folder.newFile("notes.txt");
		assertEquals("", post("motionstudio", text.getPath(), "{}"));
		File h5 = writeHdf5(new File(folder.getRoot(), "other.h5"));
		assertEquals("", post("mobilityclinic", h5.getPath(), "{}"));
		assertEquals("", post("unknown", h5.getPath(), "{}"));
		// The export's IOException is logged through the Activator, which is not started outside
		// OSGi, so only the absence of data is checked here.
		String missing = new File(folder.getRoot(), "missing.h5").getPath();
		assertFalse(post("motionstudio", missing, "{}").contains("sensors"));
	}

	private static void assertRecording(JsonNode json, String[] names) {
		assertEquals(1, json.get("sensors").size());
		JsonNode sensor = json.get("sensors").get(0);
		assertEquals(CASE_ID, sensor.get("caseId").asText());
		assertEquals(TIME.length, sensor.get("time").size());
		for (int i = 0; i < TIME.length; i++) {
			assertEquals(TIME[i], sensor.get("time").get(i).asLong());
		}
		assertEquals(names.length, sensor.get("signals").size());
		for (int s = 0; s < names.length; s++) {
			JsonNode signal = sensor.get("signals").get(s);
			assertEquals(names[s], signal.get("name").asText());
			double[][] expected = SIGNALS[Arrays.asList(NAMES).indexOf(names[s])];
			assertEquals(expected.length, signal.get("samples").size());
			for (int i = 0; i < expected.length; i++) {
				for (int a = 0; a < 3; a++) {
					assertEquals(expected[i][a], signal.get("samples").get(i).get(a).asDouble(), 1e-12);
				}
			}
		}
	}

	private static String post(String requestType, String dataFile, String options) throws Exception {
		String body = "requestType=" + enc(requestType) + "&dataFile=" + enc(dataFile) + "&options=" + enc(options);
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/static").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
			in.close();
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private static String enc(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/** Writes the SDK-SPEC layout with one sensor. */
	private static File writeHdf5(File file) throws Exception {
		long fid = H5.H5Fcreate(file.getPath(), HDF5Constants.H5F_ACC_TRUNC, HDF5Constants.H5P_DEFAULT,
				HDF5Constants.H5P_DEFAULT);
		long one = H5.H5Screate_simple(1, new long[] { 1 }, null);
		long attr = H5.H5Acreate(fid, "FileFormatVersion", HDF5Constants.H5T_NATIVE_INT32, one,
				HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);
		H5.H5Awrite(attr, HDF5Constants.H5T_NATIVE_INT32, new int[] { 5 });
		H5.H5Aclose(attr);
		long sensors = H5.H5Gcreate(fid, "Sensors", HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT,
				HDF5Constants.H5P_DEFAULT);
		long sensor = H5.H5Gcreate(sensors, CASE_ID, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT,
				HDF5Constants.H5P_DEFAULT);
		attr = H5.H5Acreate(sensor, "ModuleId", HDF5Constants.H5T_NATIVE_INT64, one, HDF5Constants.H5P_DEFAULT,
				HDF5Constants.H5P_DEFAULT);
		H5.H5Awrite(attr, HDF5Constants.H5T_NATIVE_INT64, new long[] { 1234 });
		H5.H5Aclose(attr);
		H5.H5Sclose(one);

		long space = H5.H5Screate_simple(1, new long[] { TIME.length }, null);
		long ds = H5.H5Dcreate(sensor, "Time", HDF5Constants.H5T_NATIVE_INT64, space, HDF5Constants.H5P_DEFAULT,
				HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);
		H5.H5Dwrite_long(ds, HDF5Constants.H5T_NATIVE_INT64, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL,
				HDF5Constants.H5P_DEFAULT, TIME);
		H5.H5Dclose(ds);
		H5.H5Sclose(space);

		space = H5.H5Screate_simple(2, new long[] { TIME.length, 3 }, null);
		for (int s = 0; s < NAMES.length; s++) {
			double[] flat = new double[TIME.length * 3];
			for (int i = 0; i < TIME.length; i++) {
				System.arraycopy(SIGNALS[s][i], 0, flat, i * 3, 3);
			}
			ds = H5.H5Dcreate(sensor, NAMES[s], HDF5Constants.H5T_NATIVE_DOUBLE, space, HDF5Constants.H5P_DEFAULT,
					HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);
			H5.H5Dwrite_double(ds, HDF5Constants.H5T_NATIVE_DOUBLE, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL,
					HDF5Constants.H5P_DEFAULT, flat);
			H5.H5Dclose(ds);
		}
		H5.H5Sclose(space);
		H5.H5Gclose(sensor);
		H5.H5Gclose(sensors);
		H5.H5Fclose(fid);
		return file;
	}
}
