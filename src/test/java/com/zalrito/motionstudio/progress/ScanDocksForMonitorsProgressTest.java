/*
 * Exercises ScanDocksForMonitorsProgress and ConfigureForRecalibration against dock settings in a
 * temporary properties file named by the SDK settings system property. Each test writes the docks,
 * runs the operation with a NullProgressMonitor and reads the outcome from the ReturnStatus. For
 * configuration it also reloads the file to see what was written to each dock. The property is
 * cleared after each test.
 */
package com.zalrito.motionstudio.progress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrito.common.jvm.util.ReturnStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScanDocksForMonitorsProgressTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File settingsFile;

	@Before
	public void setUp() throws Exception {
		settingsFile = temp.newFile("sdk.properties");
		System.setProperty("com.zalrito.sdk.settings", settingsFile.getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty("com.zalrito.sdk.settings");
	}

	/** One dock per case id, "" leaving the dock empty; extra key/value pairs follow. */
	private void docks(String[] caseIds, String... extra) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("docks", String.valueOf(caseIds.length));
		for (int i = 0; i < caseIds.length; i++) {
			// Serial 5000 plus the index and moduleId 1000 plus the index are set even for empty
			// docks; only the sensor entry is left empty.
			settings.setProperty("dock." + i + ".serial", String.valueOf(5000 + i));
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

	/**
	 * Reloads the file so the test sees what the operation wrote back.
	 */
	private Properties settings() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(settingsFile)) {
			settings.load(in);
		}
		return settings;
	}

	@Test
	public void scanReturnsDockedCaseIdNumbersInDockOrder() throws Exception {
		docks(new String[] { "SI-009911", "", "SI-009903" });
		ReturnStatus status = new ReturnStatus();
		new ScanDocksForMonitorsProgress(status).run(new NullProgressMonitor());
		assertTrue(status.success());
		// The numeric part of each case id is returned, the empty middle dock is skipped, and dock
		// order is kept rather than sorted, hence 9911 before 9903.
		assertEquals(Arrays.asList(9911, 9903), status.getReturnObject());

		// Docks without sensors are a successful scan with nothing found.
		docks(new String[] { "", "" });
		status = new ReturnStatus();
		new ScanDocksForMonitorsProgress(status).run(new NullProgressMonitor());
		assertTrue(status.success());
		assertEquals(Collections.emptyList(), status.getReturnObject());
	}

	@Test
	public void configurationAppliesSettingsToEveryDockedSensorAndReturnsThePreviousOnes() throws Exception {
		String[] names = { "CONFIG_ALWAYS_OFF", "CONFIG_ENABLE_WIRELESS", "CONFIG_ENABLE_GYRO", "CONFIG_ENABLE_MAG",
				"CONFIG_ENABLE_SD", "CONFIG_OUTPUT_SELECT", "CONFIG_DECIMATION_SELECT" };
		// Seven key and value pairs, setting dock 0's seven config entries to 1 through 7.
		String[] previous = new String[14];
		for (int i = 0; i < 7; i++) {
			previous[2 * i] = "dock.0.config." + names[i];
			previous[2 * i + 1] = String.valueOf(i + 1);
		}
		docks(new String[] { "SI-009911", "", "SI-009912" }, previous);
		ReturnStatus status = new ReturnStatus();
		// The seven numbers after the boolean are applied in the order of names; the expected
		// return of 1 to 7 matches the values set on dock 0 above.
		new ConfigureForRecalibration(status, false, 0, 0, 1, 1, 1, 128, 9).run(new NullProgressMonitor());
		assertTrue(status.success());
		assertArrayEquals(new long[] { 1, 2, 3, 4, 5, 6, 7 }, (long[]) status.getReturnObject());
		long[] applied = { 0, 0, 1, 1, 1, 128, 9 };
		Properties settings = settings();
		// Dock 1 has no sensor and is not checked; both docked sensors get every value, plus
		// CONFIG_USE_CALIBRATION of 0.
		for (int dock : new int[] { 0, 2 }) {
			for (int i = 0; i < 7; i++) {
				assertEquals(String.valueOf(applied[i]), settings.getProperty("dock." + dock + ".config." + names[i]));
			}
			assertEquals("0", settings.getProperty("dock." + dock + ".config.CONFIG_USE_CALIBRATION"));
		}

		// With no sensor docked there is nothing to configure.
		docks(new String[] { "" });
		status = new ReturnStatus();
		new ConfigureForRecalibration(status, true, 0, 0, 1, 1, 1, 128, 9).run(new NullProgressMonitor());
		// Unlike the scan, configuring with no docked sensor fails.
		assertTrue(status.failure());
	}
}
