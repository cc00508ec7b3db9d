/*
 * Runs MonitorCalibrationProgressDialog against dock settings in a properties file named by the
 * SDK settings system property, and against raw recordings written under /mnt/<case id>. Before
 * the class, static fields of Workbench and Activator are filled with objects built by reflection,
 * and they are cleared after it. Each test writes dock entries, records still sensor data, opens
 * the dialog without blocking and pumps the event loop until its OK button enables. Then the per
 * dock progress labels, the dialog's details, the ReturnStatus and any hex calibration block
 * written to dock.N.calibration are checked. The tests cover a gyroscope recalibration, one
 * distinct error per dock, and blocks handed in through a SystemConfig.
 */
package com.zalrito.motionstudio.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.models.SystemConfig;
import com.zalrito.motionstudio.sourceprovider.HardwareState;
import com.zalrito.motionstudio.wizards.CalibrationWizard.CalibrationType;
import com.zalrito.swig.apdm_device_status_t;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.services.ServiceLocator;
import org.eclipse.ui.services.ISourceProviderService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

public class MonitorCalibrationProgressDialogTest {

	/**
	 * These are the folders under /mnt that the tests create and tearDown removes; SI-009904 is
	 * docked in one test but never gets a folder.
	 */
	private static final String[] CASE_IDS = { "SI-009901", "SI-009902", "SI-009903", "SI-009905" };

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File settingsFile;

	/**
	 * Sets a static field by name, private or not; a null value clears it.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Plain JUnit has no workbench, whose source provider service answers the hardware state, and
	 * no started plug-in, through whose bundle log LoggingUtil writes: both are stood in for.
	 */
	@BeforeClass
	public static void standInForWorkbenchAndPlugin() throws Exception {
		// Every call on the proxy service below returns this one HardwareState, whatever the
		// method or arguments.
		HardwareState hardwareState = new HardwareState();
		IEclipseContext context = EclipseContextFactory.create();
		context.set(ISourceProviderService.class, (ISourceProviderService) Proxy.newProxyInstance(
				ISourceProviderService.class.getClassLoader(), new Class<?>[] { ISourceProviderService.class },
				(proxy, method, args) -> hardwareState));
		ServiceLocator locator = new ServiceLocator();
		locator.setContext(context);
		Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
		Field theUnsafe = unsafeType.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		// allocateInstance makes a Workbench without running its constructor, so only the fields
		// set here are filled in.
		Object workbench = unsafeType.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), Workbench.class);
		Field serviceLocator = Workbench.class.getDeclaredField("serviceLocator");
		serviceLocator.setAccessible(true);
		serviceLocator.set(workbench, locator);
		// Workbench's static instance now answers with a service locator whose context holds the
		// proxy service.
		setStatic(Workbench.class, "instance", workbench);

		Activator plugin = new Activator();
		Field bundle = Plugin.class.getDeclaredField("bundle");
		bundle.setAccessible(true);
		// getSymbolicName answers the plug-in id, hashCode returns 1, equals compares identity,
		// and every other Bundle method returns null.
		bundle.set(plugin, Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> method.getName().equals("getSymbolicName") ? Activator.PLUGIN_ID
						: method.getName().equals("hashCode") ? 1 : method.getName().equals("equals") ? proxy == args[0] : null));
		setStatic(Activator.class, "plugin", plugin);
	}

	@AfterClass
	public static void removeStandIns() throws Exception {
		// Cleared so that later test classes in the same JVM do not see these objects.
		setStatic(Workbench.class, "instance", null);
		setStatic(Activator.class, "plugin", null);
	}

	@Before
	public void setUp() throws Exception {
		Display.getDefault();
		// The temporary root is the install directory, where calibration writes the calibrate
		// folder that the first test checks.
		Activator.setInstallDirectory(temp.getRoot().getPath() + File.separator);
		settingsFile = temp.newFile("sdk.properties");
		System.setProperty("com.zalrito.sdk.settings", settingsFile.getPath());
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("com.zalrito.sdk.settings");
		for (String caseId : CASE_IDS) {
			// Recordings live under the real /mnt path, not the temporary folder, so they are
			// removed by hand.
			File folder = new File("/mnt", caseId);
			File[] files = folder.listFiles();
			// listFiles gives null when the folder was never made, as for a case id that a test
			// did not record.
			for (File file : files == null ? new File[0] : files) {
				file.delete();
			}
			// File.delete removes only empty directories, which is why the files are deleted
			// first.
			folder.delete();
		}
	}

	/**
	 * Writes one dock per case id, with moduleId 1000 plus its index; extra holds key and value
	 * pairs, such as dock.2.responsive with false.
	 */
	private void docks(String[] caseIds, String... extra) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("docks", String.valueOf(caseIds.length));
		for (int i = 0; i < caseIds.length; i++) {
			settings.setProperty("dock." + i + ".sensor", caseIds[i]);
			settings.setProperty("dock." + i + ".moduleId", String.valueOf(1000 + i));
		}
		for (int i = 0; i < extra.length; i += 2) {
			settings.setProperty(extra[i], extra[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(settingsFile)) {
			settings.store(out, null);
		}
	}

	private byte[] calibration(int dock) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(settingsFile)) {
			settings.load(in);
		}
		// An absent key means nothing was written to that dock, which the tests assert as null.
		String hex = settings.getProperty("dock." + dock + ".calibration");
		if (hex == null) {
			return null;
		}
		// Two hex digits make each byte: "0aff" gives 0x0a and then 255 cast to byte, which is -1.
		byte[] block = new byte[hex.length() / 2];
		for (int i = 0; i < block.length; i++) {
			block[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return block;
	}

	/**
	 * A still sensor's raw recording on its storage folder: gyroscope bias (b, -b, 2b) rad/s plus
	 * noise; badSamples drops a value from every sample line.
	 */
	private static void record(String folderCaseId, String caseId, long start, double b, boolean badSamples)
			throws Exception {
		File folder = new File("/mnt", folderCaseId);
		folder.mkdirs();
		// The header lines give the recorded case id, a moduleId of 1000 for every file, the start
		// time and a sampleRate of 128, then the data marker.
		StringBuilder raw = new StringBuilder("APDM-RAW 1\ncaseId=" + caseId + "\nmoduleId=1000\nstart=" + start
				+ "\nsampleRate=128\ndata\n");
		// Seeding with start makes each recording repeatable.
		Random random = new Random(start);
		for (int i = 0; i < 600; i++) {
			// The noise lies in [-0.001, 0.001) and is the same on all three bias values of a
			// line, so their mean stays within the 1e-3 tolerance of b, -b and 2b.
			double noise = (random.nextDouble() - 0.5) * 0.002;
			// Locale.ROOT keeps '.' as the decimal separator whatever the default locale is;
			// values 4 to 6 of each line carry the gyroscope bias.
			raw.append(String.format(Locale.ROOT, "0.000000 0.000000 9.810000 %.6f %.6f %.6f 20.000000 5.000000",
					b + noise, -b + noise, 2 * b + noise));
			// A good line ends with a ninth value; with badSamples the line has eight, which the
			// error test expects to be rejected on import.
			raw.append(badSamples ? "\n" : " -40.000000\n");
		}
		// Files are named by their start time, so two recordings can share one folder, as in the
		// first test.
		Files.write(new File(folder, start + ".apdm").toPath(), raw.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Opens the dialog, runs the event loop until its OK button is enabled and returns the dock labels. */
	private static String[] run(MonitorCalibrationProgressDialog dialog) throws Exception {
		Display display = Display.getDefault();
		dialog.setBlockOnOpen(false);
		dialog.open();
		// Waits up to 60 seconds of wall time; sleeping 10 ms when no event is pending keeps the
		// loop from spinning.
		long end = System.currentTimeMillis() + 60000;
		while (!dialog.okButton.isEnabled() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		// Fails here if the dialog did not finish within the limit.
		assertTrue(dialog.okButton.isEnabled());
		String[] labels = new String[dialog.progressLabels.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = dialog.progressLabels.get(i).getText();
		}
		return labels;
	}

	@Test
	public void gyroscopeRecalibrationWritesTheNewestRecordingsCalibrationToTheSensor() throws Exception {
		docks(new String[] { "SI-009901" });
		// This older recording has a much larger bias, so the expected values show which recording
		// was used.
		record("SI-009901", "SI-009901", 1700000000000L, 0.3, false);
		// Written 600000 ms, ten minutes, after the first one, with a bias of 0.01.
		record("SI-009901", "SI-009901", 1700000600000L, 0.01, false);
		ReturnStatus status = new ReturnStatus();
		MonitorCalibrationProgressDialog dialog = new MonitorCalibrationProgressDialog(null, status, CalibrationType.GYROSCOPE);
		assertEquals("Success", run(dialog)[0]);
		dialog.close();
		assertTrue(status.success());
		assertTrue(new File(temp.getRoot(), "calibrate/calibration_data_SI-009901.h5").isFile());
		// The block is read little-endian: four ASCII bytes, then doubles at offsets 4, 12 and 20
		// that match the newer recording's 0.01, -0.01 and 0.02, not 0.3.
		ByteBuffer block = ByteBuffer.wrap(calibration(0)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(2048, block.capacity());
		assertEquals("GYRC", new String(block.array(), 0, 4, StandardCharsets.US_ASCII));
		assertEquals(0.01, block.getDouble(4), 1e-3);
		assertEquals(-0.01, block.getDouble(12), 1e-3);
		assertEquals(0.02, block.getDouble(20), 1e-3);
	}

	@Test
	public void eachDockEndsInItsOwnErrorAndNothingIsWritten() throws Exception {
		// Dock 2, SI-009904, is marked unresponsive and has no folder.
		docks(new String[] { "SI-009902", "SI-009903", "SI-009904", "SI-009905" }, "dock.2.responsive", "false");
		// Folder SI-009902 holds a recording whose header names another case id.
		record("SI-009902", "SI-009999", 1700000000000L, 0.01, false);
		// An empty folder, so there is no recording to calibrate from.
		new File("/mnt/SI-009903").mkdirs();
		record("SI-009905", "SI-009905", 1700000000000L, 0.01, true);
		ReturnStatus status = new ReturnStatus();
		MonitorCalibrationProgressDialog dialog = new MonitorCalibrationProgressDialog(null, status, CalibrationType.GYROSCOPE);
		String[] labels = run(dialog);
		assertEquals("Sensor ID does not match calibration file ID", labels[0]);
		assertEquals("Calibration error", labels[1]);
		assertEquals("No calibration recording found at: /mnt/SI-009903", dialog.details.get(1).string);
		// The unresponsive dock gets the dialog's default message.
		assertEquals(dialog.defaultCalibrationErrorMessage, labels[2]);
		assertEquals("Raw Data Import Error for Sensor SI-009905", labels[3]);
		assertEquals("APDM_FILE_ERROR", dialog.details.get(3).string);
		dialog.close();
		assertTrue(status.failure());
		// None of the four docks gets a block written.
		for (int dock = 0; dock < 4; dock++) {
			assertNull(calibration(dock));
		}
	}

	@Test
	public void storedBlocksAreWrittenOnlyToListedSensors() throws Exception {
		docks(new String[] { "SI-009906", "SI-009907" });
		// A seeded random block the same size as the calibration block in the first test, so a
		// byte-for-byte match shows it was written unchanged.
		byte[] block = new byte[2048];
		new Random(1).nextBytes(block);
		// No recordings exist for these case ids; the block comes only from the status held in the
		// SystemConfig.
		SystemConfig systemConfig = SystemConfig.getByName("CalibrationTest");
		// SystemConfig has no setter for the statuses it holds.
		Field statuses = SystemConfig.class.getDeclaredField("deviceStatuses");
		statuses.setAccessible(true);
		((Map<String, apdm_device_status_t>) statuses.get(systemConfig)).put("SI-009906", new apdm_device_status_t(block));
		ReturnStatus status = new ReturnStatus();
		MonitorCalibrationProgressDialog dialog = new MonitorCalibrationProgressDialog(null, status,
				CalibrationType.GYROSCOPE, systemConfig, new ArrayList<String>(Arrays.asList("SI-009906")));
		String[] labels = run(dialog);
		dialog.close();
		assertEquals("Success", labels[0]);
		assertEquals("Does not need recalibration", labels[1]);
		assertTrue(Arrays.equals(block, calibration(0)));
		assertNull(calibration(1));
		assertFalse(status.failure());
	}
}
