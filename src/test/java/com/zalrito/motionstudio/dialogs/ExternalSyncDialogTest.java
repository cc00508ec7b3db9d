/*
 * Drives ExternalSyncDialog without a workbench. setUp points the SDK settings system property at
 * a properties file listing access point module ids, and it makes a temporary folder the install
 * directory, where saved access point settings land under accesspoints. Each test creates the
 * dialog without opening it. Combos are changed by selecting an index and firing Selection, and
 * buttons by firing Selection on them, so the dialog's own listeners do the work. The tests check
 * that per access point edits survive switching access points, OK and reopening, that Cancel
 * leaves stored values alone, and how the shape combos and an empty access point list behave.
 */
package com.zalrito.motionstudio.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.properties.AccessPointPropertyManager;
import com.zalrito.motionstudio.util.FontUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExternalSyncDialogTest {

	private File dir;

	@Before
	public void setUp() throws Exception {
		// Creates the display that the dialog's widgets need before anything else touches SWT.
		Display.getDefault();
		// FontUtil takes its base font from the workbench window, which a test has none of.
		Field registry = FontUtil.class.getDeclaredField("_fontRegistry");
		registry.setAccessible(true);
		registry.set(null, new FontRegistry());
		// Each test gets a new folder, so accesspoints files from an earlier test are not read
		// back.
		dir = Files.createTempDirectory("extsync").toFile();
		Activator.setInstallDirectory(dir.getPath() + File.separator);
		writeAccessPoints(9001L, 9002L);
	}

	@After
	public void tearDown() {
		System.clearProperty("com.zalrito.sdk.settings");
	}

	/**
	 * Writes aps as the count and one ap.N.moduleId per id; with no ids the count is 0, which the
	 * second test uses to get an empty access point list.
	 */
	private void writeAccessPoints(long... moduleIds) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("aps", String.valueOf(moduleIds.length));
		for (int i = 0; i < moduleIds.length; i++) {
			settings.setProperty("ap." + i + ".moduleId", String.valueOf(moduleIds[i]));
		}
		File file = new File(dir, "sdk.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		// The expected combo items, AP 9001 and AP 9002, come from the file named here, so this
		// must be set before openDialog; tearDown clears it.
		System.setProperty("com.zalrito.sdk.settings", file.getPath());
	}

	private ExternalSyncDialog openDialog() {
		ExternalSyncDialog dialog = new ExternalSyncDialog(null);
		dialog.setBlockOnOpen(false);
		// create builds the shell and controls without opening or blocking, so the tests can reach
		// the combos directly.
		dialog.create();
		return dialog;
	}

	private static void choose(Combo combo, int index) {
		combo.select(index);
		// In SWT, select alone sends no Selection event, so the dialog's selection listener runs
		// only because of this call.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	private static void press(ExternalSyncDialog dialog, int buttonId) throws Exception {
		// getButton is protected on Dialog, so reflection is needed to reach the OK and Cancel
		// buttons.
		Method getButton = Dialog.class.getDeclaredMethod("getButton", int.class);
		getButton.setAccessible(true);
		((Button) getButton.invoke(dialog, buttonId)).notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void settingsOfEveryAccessPointAreSaved() throws Exception {
		ExternalSyncDialog dialog = openDialog();
		assertEquals("AP 9001", dialog.apComboBox.getItem(0));
		assertEquals("AP 9002", dialog.apComboBox.getItem(1));
		// An edit on the first access point, then the settings for the second one.
		choose(dialog.syncInputShapeComboBox, 1);
		choose(dialog.apComboBox, 1);
		choose(dialog.syncOutputShapeComboBox, 2);
		choose(dialog.syncOutputActiveComboBox, 1);
		choose(dialog.syncOutputTriggerComboBox, 2);
		press(dialog, IDialogConstants.OK_ID);
		assertEquals(Dialog.OK, dialog.getReturnCode());
		// Only the second access point is checked as a file here; the edit to the first one is
		// checked by reopening the dialog.
		assertTrue(new File(dir, "accesspoints/9002.properties").isFile());

		dialog = openDialog();
		// The first access point keeps its edit, though the second one was selected at OK.
		assertEquals("Level", dialog.syncInputShapeComboBox.getText());
		assertEquals("Disabled", dialog.syncOutputShapeComboBox.getText());
		assertEquals("Active Low", dialog.syncOutputActiveComboBox.getText());
		assertEquals("Start/Stop", dialog.syncOutputTriggerComboBox.getText());
		// Switching to the second access point must load its saved values: index 2 of output shape
		// is Edge, index 1 of active is Active High, and index 2 of trigger is Stop Only.
		choose(dialog.apComboBox, 1);
		assertEquals("Disabled", dialog.syncInputShapeComboBox.getText());
		assertEquals("Edge", dialog.syncOutputShapeComboBox.getText());
		assertEquals("Active High", dialog.syncOutputActiveComboBox.getText());
		assertEquals("Stop Only", dialog.syncOutputTriggerComboBox.getText());

		// Cancel keeps what was saved.
		choose(dialog.syncOutputTriggerComboBox, 0);
		press(dialog, IDialogConstants.CANCEL_ID);
		assertEquals("Stop Only", AccessPointPropertyManager.getPropertyValue("9002", AccessPointPropertyManager.SYNC_OUTPUT_TRIGGER));
	}

	@Test
	public void inputAndOutputShapeExcludeEachOtherAndNoAccessPointDisablesControls() throws Exception {
		ExternalSyncDialog dialog = openDialog();
		choose(dialog.syncOutputShapeComboBox, 1);
		choose(dialog.syncInputShapeComboBox, 2);
		// Picking a nonzero input shape resets the output shape to index 0, and the next two steps
		// show the reverse.
		assertEquals(0, dialog.syncOutputShapeComboBox.getSelectionIndex());
		choose(dialog.syncOutputShapeComboBox, 2);
		assertEquals(0, dialog.syncInputShapeComboBox.getSelectionIndex());
		dialog.close();

		writeAccessPoints();
		dialog = openDialog();
		// With aps at 0, the access point combo shows a placeholder text and the settings combos
		// are disabled.
		assertEquals("No Access Points Found", dialog.apComboBox.getText());
		assertFalse(dialog.syncInputShapeComboBox.isEnabled());
		assertFalse(dialog.syncOutputTriggerComboBox.isEnabled());
		dialog.close();
	}
}
