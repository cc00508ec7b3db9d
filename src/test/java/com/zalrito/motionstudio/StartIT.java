/*
 * Starts the built program and drives it from outside. Each test gets a separate temporary install
 * that links the built plugins and copies the launcher script. The test writes files such as
 * application.properties or sdk.properties into it, then runs the launcher with its output in
 * run.log. Windows are found with xdotool by process id and name fragment. seenWindows makes each
 * wait return a window not returned before, so successive waits yield successive dialogs. Clicks
 * are placed relative to window corners. Failures attach run.log and sometimes a screenshot in
 * target/.
 */
package com.zalrito.motionstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrito.common.hdf.util.Hdf5Recordings;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * Starts the assembled program (target/motionstudio) under the X display of the environment, from a fresh
 * install folder, and drives it with xdotool as a user would.
 */
public class StartIT {

	/**
	 * The program currently driven. One test swaps it for a moment to run a second instance.
	 */
	private Process process;
	private Path install;
	/**
	 * Window ids already returned by newWindow, so a window that stays open is never returned
	 * twice.
	 */
	private final Set<String> seenWindows = new HashSet<String>();

	@After
	public void tearDown() throws Exception {
		if (process != null && process.isAlive()) {
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	private Path newInstall() throws IOException {
		// The built program comes from the motionstudio.install system property, defaulting to
		// target/motionstudio.
		Path built = Paths.get(System.getProperty("motionstudio.install", "target/motionstudio")).toAbsolutePath();
		install = Files.createTempDirectory("motionstudio-install");
		// Plugins are linked rather than copied. Only the script is copied, so whatever the
		// program writes beside its script lands in the temporary install.
		Files.createSymbolicLink(install.resolve("plugins"), built.resolve("plugins"));
		Files.copy(built.resolve("motionstudio.sh"), install.resolve("motionstudio.sh"));
		return install;
	}

	private void start(String... arguments) throws IOException {
		List<String> command = new ArrayList<String>(List.of("bash", install.resolve("motionstudio.sh").toString()));
		command.addAll(List.of(arguments));
		ProcessBuilder pb = new ProcessBuilder(command);
		// Errors and output both go to run.log in the install, which log() reads back for failure
		// messages.
		pb.redirectErrorStream(true);
		pb.redirectOutput(install.resolve("run.log").toFile());
		process = pb.start();
	}

	/** Starts with the licence accepted earlier and gives the main window. */
	private String startToMainWindow(String... arguments) throws Exception {
		if (install == null) {
			newInstall();
		}
		// Writing this before the start skips the licence dialog, which is shown only by
		// firstStartShowsEulaAndDeclineExitsRecordingNothing.
		Files.writeString(install.resolve("application.properties"), "eula_accepted=true\n");
		start(arguments);
		return waitForWindow("Motion Studio");
	}

	private static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads all output until the command ends before waiting, so a full pipe cannot block the
		// child.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		p.waitFor();
		return out;
	}

	/** Waits for a visible window of the program, not seen before, whose name contains the text. */
	private String waitForWindow(String name) throws Exception {
		// Allows the program up to 90 seconds to show the window.
		String window = newWindow(name, 90);
		if (window == null) {
			throw new AssertionError("no window '" + name + "':\n" + log());
		}
		settle(window);
		return window;
	}

	/** Lets the window lay out its content: waits until its place and size stay the same for a second. */
	private static void settle(String window) throws Exception {
		// Takes about 2 seconds, plus at most 20 one-second checks. It returns quietly even if the
		// geometry never stops changing.
		Thread.sleep(2000);
		String geometry = run("xdotool", "getwindowgeometry", window);
		for (int i = 0; i < 20; i++) {
			Thread.sleep(1000);
			String now = run("xdotool", "getwindowgeometry", window);
			if (now.equals(geometry)) {
				return;
			}
			geometry = now;
		}
	}

	/** A visible window of the program not seen before, or null when none shows within the time. */
	private String newWindow(String name, int seconds) throws Exception {
		// The display size in the same "W H" form used below, so a window covering the whole
		// display (the root) can be skipped.
		String display = run("xdotool", "getdisplaygeometry");
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// Fails at once, with the log, if the program has exited, instead of waiting out the
			// timeout.
			assertTrue("program ended early:\n" + log(), process.isAlive());
			String ids = run("xdotool", "search", "--onlyvisible", "--pid", String.valueOf(process.pid()),
					"--name", name);
			// An empty search result would split into one empty id, so it is mapped to no ids.
			for (String id : ids.isEmpty() ? new String[0] : ids.split("\\s+")) {
				// seenWindows.add is tested last, so only windows that pass the size checks are
				// marked seen.
				int[] size = size(id);
				// skip the root window and the 1x1 helper windows of GTK
				if (size[0] > 1 && !display.equals(size[0] + " " + size[1]) && seenWindows.add(id)) {
					return id;
				}
			}
			Thread.sleep(500);
		}
		return null;
	}

	private static int[] size(String window) throws Exception {
		String[] geometry = run("xdotool", "getwindowgeometry", "--shell", window).split("\\s+");
		if (geometry.length < 5 || !geometry[3].startsWith("WIDTH=")) {
			// the window is gone
			return new int[] { 0, 0 };
		}
		// --shell prints WINDOW, X, Y, WIDTH and HEIGHT as NAME=value tokens. Tokens 3 and 4 carry
		// the width and height after their 6- and 7-character prefixes.
		return new int[] { Integer.parseInt(geometry[3].substring(6)), Integer.parseInt(geometry[4].substring(7)) };
	}

	/** Clicks at a point given relative to the window, or to its bottom-right corner for negative values. */
	private void click(String window, int x, int y, int clicks) throws Exception {
		int[] size = size(window);
		// For example, x = -70 on a window 500 wide clicks at 430.
		run("xdotool", "mousemove", "--window", window, String.valueOf(x < 0 ? size[0] + x : x),
				String.valueOf(y < 0 ? size[1] + y : y), "click", "--repeat", String.valueOf(clicks), "--delay",
				"100", "1");
		Thread.sleep(1000);
	}

	/** Moves the pointer onto the dialog's title area, so that a button then sees the pointer enter. */
	private static void hover(String dialog) throws Exception {
		run("xdotool", "mousemove", "--window", dialog, "20", "5");
		Thread.sleep(300);
	}

	/** Clicks the right-most button of a dialog. */
	private void clickLastButton(String dialog) throws Exception {
		hover(dialog);
		// Clicks 70 pixels in from the right edge and 30 up from the bottom of the dialog.
		click(dialog, -70, -30, 1);
	}

	/** Clicks the "Next >" button of a wizard. */
	private void clickNext(String wizard) throws Exception {
		settle(wizard);
		hover(wizard);
		// The Next button is taken to sit 300 pixels in from the right and 32 up from the bottom.
		// settle first waits for the wizard to stop resizing after a page change.
		click(wizard, -300, -32, 1);
	}

	/** Opens the menu at menuX of the menu bar and clicks its item at itemY. */
	private void clickMenu(String window, int menuX, int itemY) throws Exception {
		for (int attempt = 0; attempt < 3; attempt++) {
			click(window, menuX, 12, 1);
			// An empty name matches any window, so any new window after the click counts as the
			// opened menu. Otherwise the menu title is clicked again, up to 3 times.
			if (newWindow("", 5) != null) {
				// let the menu lay out its items
				Thread.sleep(1000);
				// The item is clicked 100 pixels right of the menu title, at height itemY.
				click(window, menuX + 100, itemY, 1);
				return;
			}
		}
		throw new AssertionError("the menu did not open");
	}

	/** Chooses a menu item that opens a dialog, and gives the dialog. */
	private String openFromMenu(String window, int menuX, int itemY) throws Exception {
		for (int attempt = 0; attempt < 3; attempt++) {
			clickMenu(window, menuX, itemY);
			// When no dialog appears within 20 seconds, the whole menu selection is repeated.
			String dialog = newWindow("", 20);
			if (dialog != null) {
				settle(dialog);
				return dialog;
			}
		}
		screenshot("no-dialog");
		throw new AssertionError("no dialog from the menu:\n" + log());
	}

	/** Keeps what the screen shows in target/, for a failure. */
	private static void screenshot(String name) throws Exception {
		// Captures a fixed 1280x1024 area from the screen origin.
		ImageIO.write(new Robot().createScreenCapture(new Rectangle(0, 0, 1280, 1024)), "png",
				new File("target/" + name + ".png"));
	}

	private int waitForExit() throws Exception {
		// After 60 seconds the failure reports the pointer position, the program's visible windows
		// and the log.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			screenshot("no-exit");
			throw new AssertionError("program did not exit, pointer " + run("xdotool", "getmouselocation") + ", windows "
					+ run("xdotool", "search", "--onlyvisible", "--pid", String.valueOf(process.pid())) + ":\n" + log());
		}
		return process.exitValue();
	}

	private String log() {
		try {
			return Files.readString(install.resolve("run.log"));
		} catch (IOException e) {
			// A missing log gives an empty string, so failure messages can still be built.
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

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls about once a second for up to 60 checks, then asserts one last evaluation of the
		// condition.
		for (int i = 0; i < 60 && !condition.call(); i++) {
			Thread.sleep(1000);
		}
		assertTrue(what, condition.call());
	}

	private static HttpURLConnection get(int port, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// A short connect timeout keeps the scan over closed ports fast.
		c.setConnectTimeout(200);
		return c;
	}

	private static String body(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static int answeringPort() throws Exception {
		// Finds the program's web server by trying ports 8000 to 8999 for the licence page.
		// Returns -1 when none answers.
		for (int port = 8000; port < 9000; port++) {
			try {
				if (get(port, "/static/html/APDMSoftwareEULA.html").getResponseCode() == 200) {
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
		String window = startToMainWindow();
		File project = install.resolve("workspace/MyProject/.project").toFile();
		// The project may appear after the main window, so its .project file is polled for.
		waitFor("MyProject created", () -> project.isFile());
		assertTrue("web server answers", answeringPort() > 0);

		// a second start while this one runs ends at once, with the reason
		Process first = process;
		// Keeps the first process and install so that finally can restore them.
		Path firstInstall = install;
		// The second instance gets its own install folder, so the rejection cannot come from
		// sharing one.
		newInstall();
		start();
		try {
			assertTrue("second start ended:\n" + log(), process.waitFor(60, TimeUnit.SECONDS));
			assertTrue(log(), log().contains("Another instance of motion studio is already running"));
		} finally {
			// Restoring the first process lets the later steps and tearDown act on it.
			process.destroyForcibly();
			process = first;
			install = firstInstall;
		}

		// File > Exit
		clickMenu(window, 19, 37);
		assertEquals(log(), 0, waitForExit());
		// On exit the program is expected to record the workspace folder, the data folder and a
		// user options file.
		assertEquals(install.resolve("workspace").toString(),
				Paths.get(load(install.resolve("application.properties")).getProperty("workspace_dir")).toString());
		assertEquals("/MyProject,", load(install.resolve("workspace/motionstudio.properties")).getProperty("data_folder"));
		assertTrue(install.resolve("user_options.properties").toFile().isFile());
	}

	@Test
	public void firstStartShowsEulaAndDeclineExitsRecordingNothing() throws Exception {
		newInstall();
		start();
		// With no accepted licence, the first window is the licence dialog.
		String dialog = waitForWindow("");
		// DECLINE, the right-most button
		for (int attempt = 0; attempt < 3; attempt++) {
			clickLastButton(dialog);
			// Retries the click up to 3 times, waiting 10 seconds each time for the program to
			// exit.
			if (process.waitFor(10, TimeUnit.SECONDS)) {
				break;
			}
		}
		assertEquals(log(), 0, waitForExit());
		File properties = install.resolve("application.properties").toFile();
		// Passes when the properties file is missing or does not hold eula_accepted=true.
		assertFalse(properties.isFile() && "true".equals(load(properties.toPath()).getProperty("eula_accepted")));
		assertFalse(install.resolve("workspace").toFile().exists());
	}

	@Test
	public void servesFilesAndPlotsRecordingOpenedFromNavigator() throws Exception {
		Path project = newInstall().resolve("workspace/MyProject");
		Files.createDirectories(project.resolve("temp"));
		// 500 samples give the page enough points to draw visible lines.
		Hdf5Recordings.write(project.resolve("walk.h5").toFile(), "SI-000123", 123, 500);
		Files.writeString(project.resolve("temp/clip.mp4"), "video");
		String window = startToMainWindow();

		int port = answeringPort();
		assertEquals("text/html", get(port, "/static/html/APDMSoftwareEULA.html").getContentType());
		assertTrue(body(get(port, "/plugin.xml")).contains("MotionStudio.perspective"));
		HttpURLConnection video = get(port, "/file/clip.mp4");
		assertEquals("video/mp4", video.getContentType());
		assertEquals("video", body(video));
		// A path escaping the served folder through encoded ".." segments must give an empty body.
		assertEquals("", body(get(port, "/file/..%2F..%2Fapplication.properties")));
		assertTrue(body(get(port, "/showvideo?clip.mp4")).contains("src=\"/file/clip.mp4\""));

		// expand MyProject, then open walk.h5 below the temp folder
		click(window, 12, 102, 1);
		// Double-clicks the recording row to open it.
		click(window, 80, 148, 2);
		// The log must show the view's page URL, with the encoded file path and fileType=5.
		waitFor("view shows the page", () -> log().contains("raw_data_view.html?dataFile="
				+ URLEncoder.encode(project.resolve("walk.h5").toString(), StandardCharsets.UTF_8) + "&fileType=5"));
		Thread.sleep(5000);
		// the page plots the axes in red, green and blue
		BufferedImage screen = new Robot().createScreenCapture(new Rectangle(260, 100, 760, 600));
		int coloured = 0;
		for (int x = 0; x < screen.getWidth(); x++) {
			for (int y = 0; y < screen.getHeight(); y++) {
				int rgb = screen.getRGB(x, y);
				int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
				// A pixel counts as coloured when its largest and smallest channels differ by more
				// than 100, which excludes white, black and greys.
				if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 100) {
					coloured++;
				}
			}
		}
		// More than 1000 coloured pixels in the view area is taken as proof that a plot was drawn.
		assertTrue("plotted: " + coloured, coloured > 1000);
	}

	@Test
	public void recalibratesDockedGyroscopeThroughWizard() throws Exception {
		String caseId = "SI-000771";
		Path storage = Paths.get("/mnt", caseId);
		newInstall();
		Path settings = install.resolve("sdk.properties");
		// Describes one dock holding the sensor. The program receives the file through the system
		// property passed at start.
		Files.writeString(settings, "docks=1\ndock.0.serial=5001\ndock.0.moduleId=771\ndock.0.sensor=" + caseId + "\n");
		Files.createDirectories(storage);
		StringBuilder raw = new StringBuilder("APDM-RAW 1\ncaseId=" + caseId + "\nstart=1700000000000\ndata\n");
		for (int i = 0; i < 1000; i++) {
			// A still sensor: about 9.81 on one accelerometer axis, and gyroscope values with a
			// first axis cycling through 0.010, 0.011 and 0.012.
			raw.append(String.format("0.01 0.02 9.81 %.4f 0.0200 -0.0100 20 5 -40\n", 0.01 + (i % 3) * 0.001));
		}
		Files.writeString(storage.resolve("still.apdm"), raw);
		try {
			String window = startToMainWindow("-Dcom.zalrito.sdk.settings=" + settings);
			// Tools > Recalibrate Gyroscopes...
			String wizard = openFromMenu(window, 63, 37);
			clickNext(wizard);
			clickNext(wizard);
			waitFor("configured for calibration",
					() -> "0".equals(load(settings).getProperty("dock.0.config.CONFIG_USE_CALIBRATION")));
			// Emptying the sensor entry stands for taking the sensor out of its dock.
			Files.writeString(settings, Files.readString(settings).replace("sensor=" + caseId, "sensor="));
			clickNext(wizard);
			// Waits past the 30-second minimum recording time stated in the gyroscope wizard's
			// introduction.
			Thread.sleep(31000);
			clickNext(wizard);
			// Puts the sensor back in the dock before the last Next, which starts the calibration.
			Files.writeString(settings, Files.readString(settings).replace("sensor=\n", "sensor=" + caseId + "\n"));
			clickNext(wizard);

			// The result dialog that opens when the calibration runs.
			String progress = waitForWindow("");
			// Polls until the dock's calibration entry holds new data with the expected prefix.
			waitFor("calibration written", () -> load(settings).getProperty("dock.0.calibration", "")
					.startsWith("47595243"));
			assertTrue(install.resolve("calibrate/calibration_data_" + caseId + ".h5").toFile().isFile());
			// Closing the result dialog lets the wizard go on to restore the dock's original
			// settings, which is checked next.
			clickLastButton(progress);
			waitFor("settings restored",
					() -> "1".equals(load(settings).getProperty("dock.0.config.CONFIG_USE_CALIBRATION")));
		} finally {
			// The recording under /mnt is removed even when the test fails.
			Files.deleteIfExists(storage.resolve("still.apdm"));
			Files.deleteIfExists(storage);
		}
	}

	@Test
	public void externalSyncDialogSavesSelectedAccessPoint() throws Exception {
		newInstall();
		Path settings = install.resolve("sdk.properties");
		// Two access points, so the dialog must write a properties file for each.
		Files.writeString(settings, "aps=2\nap.0.moduleId=9001\nap.1.moduleId=9002\n");
		String window = startToMainWindow("-Dcom.zalrito.sdk.settings=" + settings);
		// Tools > External Synchronization...
		String dialog = openFromMenu(window, 63, 87);
		// The right-most button of the dialog saves the settings.
		clickLastButton(dialog);
		waitFor("settings saved", () -> install.resolve("accesspoints/9001.properties").toFile().isFile());
		// every access point is written, here with the disabled defaults
		assertEquals("Disabled", load(install.resolve("accesspoints/9001.properties")).getProperty("sync_input_shape"));
		// The second access point, never selected, is also written with the disabled defaults.
		assertEquals("Disabled", load(install.resolve("accesspoints/9002.properties")).getProperty("sync_output_shape"));
	}
}
