/*
 * Tests CalibrationWizard's dock checks, its fatal-error page, and its case id formatting. Each
 * test points the system property com.zalrito.sdk.settings at a new temporary properties file, so
 * the docked sensors the wizard sees are whatever dock last wrote there. The property is cleared
 * afterwards. check calls checkForDockedMonitor with three flags, requires a successful status,
 * and compares the wizard's monitorStatus and foundMonitors. The main test runs one wizard through
 * a sequence in which later steps depend on the case ids stored by earlier ones.
 */
package com.zalrito.motionstudio.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrito.motionstudio.util.FontUtil;
import com.zalrito.motionstudio.wizards.CalibrationWizard.CalibrationType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalibrationWizardTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File settingsFile;
	private CalibrationWizard wizard;

	@Before
	public void setUp() throws Exception {
		// Creates the default SWT display before the wizard is constructed.
		Display.getDefault();
		settingsFile = temp.newFile("sdk.properties");
		System.setProperty("com.zalrito.sdk.settings", settingsFile.getPath());
		wizard = new CalibrationWizard(CalibrationType.GYROSCOPE);
	}

	@After
	public void tearDown() {
		System.clearProperty("com.zalrito.sdk.settings");
	}

	/**
	 * Rewrites the settings file to list exactly the given sensors. docks holds the count, and
	 * dock.i.sensor and dock.i.moduleId describe each slot, with module ids counting up from 1000.
	 * Calling it with no arguments writes docks=0.
	 */
	private void dock(String... caseIds) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("docks", String.valueOf(caseIds.length));
		for (int i = 0; i < caseIds.length; i++) {
			settings.setProperty("dock." + i + ".sensor", caseIds[i]);
			settings.setProperty("dock." + i + ".moduleId", String.valueOf(1000 + i));
		}
		try (OutputStream out = new FileOutputStream(settingsFile)) {
			settings.store(out, null);
		}
	}

	private void check(boolean matchCaseIds, boolean storeCaseIds, boolean shouldBeUndocked, boolean found,
			String status) {
		assertTrue(wizard.checkForDockedMonitor(matchCaseIds, storeCaseIds, shouldBeUndocked).success());
		assertEquals(status, wizard.monitorStatus);
		assertEquals(found, wizard.foundMonitors);
	}

	@Test
	public void dockChecksFollowTheWizardsRules() throws Exception {
		// The settings file is still empty, so no sensor is found, yet the check itself succeeds.
		check(false, true, false, false, "No sensors were detected.");

		// The docked sensors become the ones to calibrate; the status lists them sorted.
		dock("SI-009910", "SI-009902");
		// storeCaseIds keeps the docked order in caseIds, while the status sorts the numbers and
		// drops the prefix and leading zeros: SI-009902 becomes 9902, listed before 9910.
		check(false, true, false, true, "Sensors 9902 and 9910 detected");
		assertEquals(Arrays.asList("SI-009910", "SI-009902"), wizard.caseIds);

		// One sensor at a time: none undocked and all undocked are errors, one undocked is right.
		check(false, false, true, false, "You should have undocked 1 sensor, but 2 of 2 sensors are still docked.");
		dock();
		check(false, false, true, false, "You should have undocked only 1 sensor, but 2 were undocked.");
		dock("SI-009902");
		check(false, false, true, true, "Sensor 9902 detected");
		wizard.oneMonitorAtATime = false;
		// With oneMonitorAtATime off, every remembered sensor must be gone, so one sensor left
		// docked fails.
		check(false, false, true, false, "All sensors should be undocked, but found sensor(s) 9902 instead.");

		// Docked again, every remembered sensor must be back; others may be docked too.
		dock("SI-009902", "SI-009903");
		// 9910 is missing, so the match fails and the message sets the expected ids against the
		// ones found.
		check(true, false, false, false,
				"Was expecting to find sensor(s) 9902 and 9910, but found sensor(s) 9902 and 9903 instead.");
		dock("SI-009903", "SI-009910", "SI-009902");
		check(true, false, false, true, "Sensors 9902, 9903, and 9910 detected");
		// The extra sensor satisfies the match but is not added to caseIds, because storeCaseIds
		// is false.
		assertFalse(wizard.caseIds.contains("SI-009903"));
	}

	@Test
	public void fatalErrorLeadsToTheErrorPage() throws Exception {
		// FontUtil takes its base font from the workbench window, which a test has none of.
		Field registry = FontUtil.class.getDeclaredField("_fontRegistry");
		registry.setAccessible(true);
		registry.set(null, new FontRegistry());
		wizard.addPages();
		// setFatalError returns the page it moves to, named Calibration6, and puts its first
		// argument into monitorStatus.
		assertEquals("Calibration6", wizard.setFatalError("Configuration failed", "No sensor answered").getName());
		assertEquals("Configuration failed", wizard.monitorStatus);
	}

	@Test
	public void caseIdListsAreJoinedInEnglish() {
		// An empty list gives an empty string. One id gives just its number, with leading zeros
		// dropped, so SI-000003 gives 3.
		assertEquals("", wizard.formatCaseIdList(new ArrayList<String>()));
		assertEquals("3", wizard.formatCaseIdList(new ArrayList<String>(Arrays.asList("SI-000003"))));
		assertEquals("3 and 17", wizard.formatCaseIdList(new ArrayList<String>(Arrays.asList("SI-000003", "BE-17"))));
		// Three or more items are joined with commas and a final ", and"; an id with no prefix,
		// such as 9, stays as it is.
		assertEquals("3, 17, and 9",
				wizard.formatCaseIdList(new ArrayList<String>(Arrays.asList("SI-000003", "BE-17", "9"))));
	}
}
