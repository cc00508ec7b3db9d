/*
 * Tests parsing of the text .apdm format. A file starts with the line "APDM-RAW 1", then key=value
 * header lines in any order, then a "data" line followed by sample rows. The constructor reads the
 * header and throws IOException on any header it rejects, including a missing file. The inner
 * byStartDate comparator orders parsed files by their start time.
 */
package com.zalrito.common.jvm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApdmFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes UTF-8 content to a new file in the rule's temporary folder, which JUnit removes after
	 * each test.
	 */
	private File write(String name, String content) throws IOException {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void readsHeaderAndSortsByStartDate() throws IOException {
		File later = write("later.apdm", "APDM-RAW 1\ncaseId=SI-000123\nmoduleId=1234\nstart=1700000005000\n"
				+ "sampleRate=128\ndata\n0 0 9.8 0 0 0 1 2 3\n");
		// Header keys in another order, with no moduleId, sampleRate or sample rows, are still
		// accepted.
		File earlier = write("earlier.apdm", "APDM-RAW 1\nstart=1700000000000\ncaseId=SI-000456\ndata\n");

		List<ApdmFile> files = new ArrayList<ApdmFile>();
		files.add(new ApdmFile(later));
		files.add(new ApdmFile(earlier));
		assertEquals("SI-000123", files.get(0).getCaseIdString());
		assertEquals(1700000005000L, files.get(0).getStartDate().getTime());
		assertEquals(later.getCanonicalPath(), files.get(0).getCanonicalPath());

		// byStartDate is an inner class, so it needs an enclosing ApdmFile, and any element
		// serves. The earlier start sorts first even though it was added second.
		Collections.sort(files, files.get(0).new byStartDate());
		assertEquals("SI-000456", files.get(0).getCaseIdString());
		assertEquals("SI-000123", files.get(1).getCaseIdString());
	}

	@Test
	public void badHeaderThrows() throws IOException {
		// Each entry breaks one rule: wrong version, no version line, no caseId, empty caseId, no
		// start, non-numeric start, keys after the data line, and an empty file.
		String[] badContents = {
				"APDM-RAW 2\ncaseId=SI-1\nstart=1\ndata\n",
				"caseId=SI-1\nstart=1\ndata\n",
				"APDM-RAW 1\nstart=1\ndata\n",
				"APDM-RAW 1\ncaseId=\nstart=1\ndata\n",
				"APDM-RAW 1\ncaseId=SI-1\ndata\n",
				"APDM-RAW 1\ncaseId=SI-1\nstart=yesterday\ndata\n",
				"APDM-RAW 1\ndata\ncaseId=SI-1\nstart=1\n",
				""};
		for (int i = 0; i < badContents.length; i++) {
			assertBad(write("bad" + i + ".apdm", badContents[i]));
		}
		// A path that does not exist must also fail with IOException.
		assertBad(new File(folder.getRoot(), "missing.apdm"));
	}

	private void assertBad(File file) {
		// Only IOException counts as rejection. Any other exception escapes and fails the test.
		try {
			new ApdmFile(file);
			fail("accepted " + file.getName());
		} catch (IOException expected) {
		}
	}
}
