/*
 * Runs LoggingUtil's log upload against a LogUploadReceiver on a free port, and checks which
 * logging levels get stored. The class starts the in-process platform once, sets the persistence
 * delegate and a temporary install directory, and then clears LoggingUtil's cached log folder by
 * reflection. That makes getLogFolderPath recompute the folder under this setup. A successful
 * upload must deliver the form fields and one _log.zip, leave a .sent file and no zip in the log
 * folder. A refused upload must fail the status and keep its zip.
 */
package com.zalrito.motionstudio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.common.util.PropertyManagerBase;
import com.zalrito.logupload.LogUploadReceiver;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.InProcessPlatform;
import com.zalrito.motionstudio.RcpPropertyPersistenceDelegate;
import com.zalrito.motionstudio.properties.PropertyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * uploadLog reads the workspace and PropertyManager the instance location, so these tests run the
 * in-process platform.
 */
public class LoggingUtilTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static File logFolder;

	/**
	 * Writes a static field by reflection, including a private one. It is used to reset
	 * LoggingUtil's cached folder path before and after the class.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@BeforeClass
	public static void startPlatform() throws Exception {
		InProcessPlatform.start();

		PropertyManagerBase.setPersistenceDelegate(new RcpPropertyPersistenceDelegate());
		Activator.setInstallDirectory(temp.getRoot().getPath() + File.separator);
		// LoggingUtil keeps the first log folder it computed.
		setStatic(LoggingUtil.class, "log_folder_path", null);
		// The path is computed only after the delegate and install directory are set, so the
		// cached value points under the temporary folder.
		logFolder = new File(LoggingUtil.getLogFolderPath());
		logFolder.mkdirs();
	}

	@AfterClass
	public static void stopPlatform() throws Exception {
		InProcessPlatform.stop();
		// Clearing the cache again keeps a later test class from reusing this class's temporary
		// path.
		setStatic(LoggingUtil.class, "log_folder_path", null);
	}

	@Test
	public void uploadPostsTheArchiveWithItsFieldsAndMarksItSent() throws Exception {
		File received = temp.newFolder("received");
		File extra = temp.newFile("trial.json");
		Files.writeString(extra.toPath(), "{\"trial\": 1}");
		LogUploadReceiver receiver = new LogUploadReceiver(received);
		// Port 0 lets the receiver take a free port; getUrl then gives the address to post to.
		receiver.start(0);
		ReturnStatus status = new ReturnStatus();
		try {
			// log_upload_path is a shared static, so each test sets it before its own upload.
			LoggingUtil.log_upload_path = receiver.getUrl();
			LoggingUtil.uploadLog("user@example.org", "T-42", "stops after a minute", new ArrayList<>(List.of(extra)),
					false, status);
		} finally {
			// Stopping in finally frees the port even when uploadLog throws.
			receiver.stop();
		}
		assertTrue(status.getMessage(), status.success());

		File[] uploads = received.listFiles();
		assertEquals(1, uploads.length);
		Properties fields = new Properties();
		try (InputStream in = new FileInputStream(new File(uploads[0], "fields.properties"))) {
			fields.load(in);
		}
		assertEquals("user@example.org", fields.getProperty("email"));
		assertEquals("T-42", fields.getProperty("ticket"));
		assertEquals("stops after a minute", fields.getProperty("notes"));

		// Each upload lands in its own folder, holding fields.properties and exactly one file
		// ending in _log.zip.
		String[] sent = uploads[0].list((dir, name) -> name.endsWith("_log.zip"));
		assertEquals(1, sent.length);
		assertTrue(new File(logFolder, sent[0] + ".sent").isFile());
		// After a successful send no zip is left in the log folder; a file named after it with
		// .sent added remains.
		assertEquals(0, logFolder.list((dir, name) -> name.endsWith(".zip")).length);
		// The upload archive holds the archive of the log folder's files.
		TreeSet<String> logFiles = new TreeSet<>();
		try (ZipInputStream outer = new ZipInputStream(new FileInputStream(new File(uploads[0], sent[0])))) {
			for (ZipEntry archive = outer.getNextEntry(); archive != null; archive = outer.getNextEntry()) {
				// Each outer entry is itself a zip, read by wrapping the same stream. The inner
				// stream is left unclosed, because closing it would close the outer stream too.
				ZipInputStream inner = new ZipInputStream(outer);
				for (ZipEntry entry = inner.getNextEntry(); entry != null; entry = inner.getNextEntry()) {
					logFiles.add(entry.getName());
				}
			}
		}
		// trial.json, the extra file passed to uploadLog, travels in the inner archive next to
		// log_message.txt.
		assertTrue(logFiles.toString(), logFiles.containsAll(List.of("log_message.txt", "trial.json")));
	}

	@Test
	public void refusedUploadKeepsTheArchiveAndFailsTheStatus() throws Exception {
		// A receiver that cannot keep the upload answers with an error result.
		LogUploadReceiver receiver = new LogUploadReceiver(temp.newFile("not-a-folder"));
		receiver.start(0);
		ReturnStatus status = new ReturnStatus();
		try {
			LoggingUtil.log_upload_path = receiver.getUrl();
			// Email, ticket and the file list are null here. The failure expected is the upload's
			// own, as the message check below shows.
			LoggingUtil.uploadLog(null, null, "second try", null, false, status);
		} finally {
			receiver.stop();
		}
		assertTrue(status.failure());
		assertTrue(status.getMessage().contains("Error encountered uploading"));
		// The archive from this attempt stays in the log folder. The count of one assumes no other
		// zip is there, which holds after a successful upload.
		assertEquals(1, logFolder.list((dir, name) -> name.endsWith(".zip")).length);
	}

	@Test
	public void setLogStoresOnlyRecognisedLevels() {
		LoggingUtil.setLog("Debug", true);
		assertEquals("Debug", PropertyManager.getInstance().getPropertyValue("logging_level"));
		LoggingUtil.setLog("Verbose", true);
		// Verbose is not stored: the value read back is Warning, neither Verbose nor the Debug set
		// just before.
		assertEquals("Warning", PropertyManager.getInstance().getPropertyValue("logging_level"));
	}
}
