/*
 * Checks two things about AccessPointPropertyManager. The first is what findIndex returns for a
 * value missing from an option list and for a value that is in it. The second is the defaults that
 * getPropertyValue reports for an access point with nothing stored, read under a new, empty
 * install directory.
 */
package com.zalrito.motionstudio.properties;

import static org.junit.Assert.assertEquals;

import com.zalrito.motionstudio.Activator;

import java.nio.file.Files;

import org.junit.Test;

public class AccessPointPropertyManagerTest {

	@Test
	public void unknownValuesAndNeverSavedAccessPoints() throws Exception {
		// -1 marks a value absent from the list. The next line expects "Edge" at index 2 of
		// SYNC_SHAPE_OPTIONS.
		assertEquals(-1, AccessPointPropertyManager.findIndex(AccessPointPropertyManager.SYNC_SHAPE_OPTIONS, "Pulse"));
		assertEquals(2, AccessPointPropertyManager.findIndex(AccessPointPropertyManager.SYNC_SHAPE_OPTIONS, "Edge"));

		// A new temporary install directory on each run means no earlier save can supply values,
		// so each assert below sees only the defaults.
		Activator.setInstallDirectory(Files.createTempDirectory("approps").toString());
		String ap = "4242";
		assertEquals("Disabled", AccessPointPropertyManager.getPropertyValue(ap, AccessPointPropertyManager.SYNC_INPUT_SHAPE));
		assertEquals("Active Low", AccessPointPropertyManager.getPropertyValue(ap, AccessPointPropertyManager.SYNC_INPUT_ACTIVE));
		assertEquals("Start/Stop", AccessPointPropertyManager.getPropertyValue(ap, AccessPointPropertyManager.SYNC_INPUT_TRIGGER));
		assertEquals("Disabled", AccessPointPropertyManager.getPropertyValue(ap, AccessPointPropertyManager.SYNC_OUTPUT_SHAPE));
		assertEquals("Active Low", AccessPointPropertyManager.getPropertyValue(ap, AccessPointPropertyManager.SYNC_OUTPUT_ACTIVE));
		assertEquals("Start/Stop", AccessPointPropertyManager.getPropertyValue(ap, AccessPointPropertyManager.SYNC_OUTPUT_TRIGGER));
	}
}
