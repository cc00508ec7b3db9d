package com.zalrito.motionstudio.util;

import java.io.IOException;
import java.net.Socket;

public class ServerUtil {

	private static int MIN_PORT_NUMBER = 8000;
	private static int MAX_PORT_NUMBER = 9000;

	/**
	 * Scans the port range in order to find a port on localhost that is
	 * available for the web server to 'listen' on.
	 * 
	 * @return the available port if found, otherwise null if none where found.
	 */
	public static Integer findAvailableServerPort() {
		// The upper bound is exclusive, so ports 8000 through 8999 are tried lowest first. Returns
		// null only when every one of them accepts a connection.
		for (int port = MIN_PORT_NUMBER; port < MAX_PORT_NUMBER; port++) {
			if (isPortAvailable(port)) {
				return port;
			}
		}
		return null;
	}

	/**
	 * Returns true if the input port is available for use by the server.
	 * 
	 * @param port
	 *            the port to test
	 * @return true if available, false if not
	 */
	public static boolean isPortAvailable(int port) {
		LoggingUtil.logInfo("Testing port " + port + "...");
		Socket socket = null;
		try {
			// A successful connect means something is already listening on the port. Any
			// IOException, such as connection refused, is taken to mean the port is free.
			socket = new Socket("127.0.0.1", port);
			LoggingUtil.logInfo("Port " + port + " is not available");
		} catch (IOException e) {
			LoggingUtil.logInfo("Port " + port + " is available");
			return true;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					LoggingUtil.logError("Exception encountered looking for open server ports.", e);
				}
			}
		}
		return false;
	}

}
