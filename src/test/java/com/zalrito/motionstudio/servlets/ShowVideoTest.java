package com.zalrito.motionstudio.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

/**
 * Requests the video page from ShowVideo mapped at /showvideo, as plugin.xml registers it.
 */
public class ShowVideoTest {

	@Test
	public void pageNamesTheVideoFile() throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(ShowVideo.class, "/showvideo/*");
		server.setHandler(context);
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/showvideo?trial_1.mp4");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			assertEquals(200, connection.getResponseCode());
			String page;
			try (InputStream in = connection.getInputStream()) {
				page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			assertTrue(page, page.contains("<video src=\"/file/trial_1.mp4\""));
		} finally {
			server.stop();
		}
	}
}
