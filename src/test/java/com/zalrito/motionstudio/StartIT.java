package com.zalrito.motionstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Starts the assembled program (target/motionstudio) under the X display of the environment, from a fresh
 * install folder, and drives it with xdotool as a user would.
 */
public class StartIT {

	private Process process;
	private Path install;

	@After
	public void tearDown() {
		if (process != null && process.isAlive()) {
			process.destroyForcibly();
		}
	}

	private Path newInstall() throws IOException {
		Path built = Paths.get(System.getProperty("motionstudio.install", "target/motionstudio")).toAbsolutePath();
		install = Files.createTempDirectory("motionstudio-install");
		Files.createSymbolicLink(install.resolve("plugins"), built.resolve("plugins"));
		Files.copy(built.resolve("motionstudio.sh"), install.resolve("motionstudio.sh"));
		return install;
	}

	private void start() throws IOException {
		ProcessBuilder pb = new ProcessBuilder("bash", install.resolve("motionstudio.sh").toString());
		pb.redirectErrorStream(true);
		pb.redirectOutput(install.resolve("run.log").toFile());
		process = pb.start();
	}

	private static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		p.waitFor();
		return out;
	}

	/** Waits for a visible window of the program whose name contains the text, and gives its id. */
	private String waitForWindow(String name) throws Exception {
		String display = run("xdotool", "getdisplaygeometry");
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			assertTrue("program ended early:\n" + log(), process.isAlive());
			String ids = run("xdotool", "search", "--onlyvisible", "--pid", String.valueOf(process.pid()),
					"--name", name);
			for (String id : ids.isEmpty() ? new String[0] : ids.split("\\s+")) {
				int[] size = size(id);
				// skip the root window and the 1x1 helper windows of GTK
				if (size[0] > 1 && !display.equals(size[0] + " " + size[1])) {
					// let the window lay out its content
					Thread.sleep(3000);
					return id;
				}
			}
			Thread.sleep(1000);
		}
		throw new AssertionError("no window '" + name + "':\n" + log());
	}

	private static int[] size(String window) throws Exception {
		String[] geometry = run("xdotool", "getwindowgeometry", "--shell", window).split("\\s+");
		return new int[] { Integer.parseInt(geometry[3].substring(6)), Integer.parseInt(geometry[4].substring(7)) };
	}

	/** Clicks at a point given relative to the window, or to its bottom-right corner for negative values. */
	private void click(String window, int x, int y) throws Exception {
		int[] size = size(window);
		run("xdotool", "mousemove", "--window", window, String.valueOf(x < 0 ? size[0] + x : x),
				String.valueOf(y < 0 ? size[1] + y : y), "click", "1");
		Thread.sleep(1000);
	}

	private int waitForExit() throws Exception {
		assertTrue("program did not exit:\n" + log(), process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	private String log() {
		try {
			return Files.readString(install.resolve("run.log"));
		} catch (IOException e) {
			return "";
		}
	}

	private static Properties load(Path file) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			properties.load(in);
		}
		return properties;
	}

	private static int answeringPort() throws Exception {
		for (int port = 8000; port < 9000; port++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
						+ "/static/html/APDMSoftwareEULA.html").openConnection();
				c.setConnectTimeout(200);
				if (c.getResponseCode() == 200) {
					return port;
				}
			} catch (IOException e) {
				// not this port
			}
		}
		return -1;
	}

	@Test
	public void startsToMainWindowAndSavesStoresOnExit() throws Exception {
		newInstall();
		Files.writeString(install.resolve("application.properties"), "eula_accepted=true\n");
		start();
		String window = waitForWindow("Motion Studio");
		File project = install.resolve("workspace/MyProject/.project").toFile();
		for (int i = 0; i < 30 && !project.isFile(); i++) {
			Thread.sleep(1000);
		}
		assertTrue("MyProject created", project.isFile());
		assertTrue("web server answers", answeringPort() > 0);

		// File > Exit
		click(window, 19, 12);
		click(window, 44, 37);
		assertEquals(log(), 0, waitForExit());
		assertEquals(install.resolve("workspace").toString(),
				Paths.get(load(install.resolve("application.properties")).getProperty("workspace_dir")).toString());
		assertEquals("/MyProject,", load(install.resolve("workspace/motionstudio.properties")).getProperty("data_folder"));
		assertTrue(install.resolve("user_options.properties").toFile().isFile());
	}

	@Test
	public void firstStartShowsEulaAndDeclineExitsRecordingNothing() throws Exception {
		newInstall();
		start();
		String dialog = waitForWindow("");
		// DECLINE, the right-most button
		click(dialog, -68, -33);
		assertEquals(log(), 0, waitForExit());
		File properties = install.resolve("application.properties").toFile();
		assertFalse(properties.isFile() && "true".equals(load(properties.toPath()).getProperty("eula_accepted")));
		assertFalse(install.resolve("workspace").toFile().exists());
	}
}
