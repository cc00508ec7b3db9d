package com.zalrito.common.jvm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Date;

/**
 * One raw .apdm recording of a sensor, with the case id and start time read from its header: a first
 * line "APDM-RAW 1", then key=value lines up to the line "data".
 */
public class ApdmFile extends File {

	private static final long serialVersionUID = 1L;

	private final String caseIdString;
	private final long startMillis;

	/**
	 * Reads the header; a file that cannot be read, or whose header lacks the first line, the caseId
	 * or a numeric start, throws IOException.
	 */
	public ApdmFile(File file) throws IOException {
		super(file.getPath());
		String caseId = null;
		Long start = null;
		try (BufferedReader reader = Files.newBufferedReader(toPath(), StandardCharsets.UTF_8)) {
			String line = reader.readLine();
			if (!"APDM-RAW 1".equals(line)) {
				throw new IOException("Not a raw APDM file: " + getPath());
			}
			while ((line = reader.readLine()) != null && !line.equals("data")) {
				int equals = line.indexOf('=');
				if (equals < 0) {
					continue;
				}
				String key = line.substring(0, equals).trim();
				String value = line.substring(equals + 1).trim();
				if (key.equals("caseId")) {
					caseId = value;
				} else if (key.equals("start")) {
					try {
						start = Long.parseLong(value);
					} catch (NumberFormatException e) {
						throw new IOException("Bad start time in " + getPath() + ": " + value);
					}
				}
			}
		}
		if (caseId == null || caseId.isEmpty() || start == null) {
			throw new IOException("Header without caseId or start in " + getPath());
		}
		caseIdString = caseId;
		startMillis = start;
	}

	public String getCaseIdString() {
		return caseIdString;
	}

	public Date getStartDate() {
		return new Date(startMillis);
	}

	/**
	 * Orders recordings by start time, earliest first.
	 */
	public class byStartDate implements Comparator<ApdmFile> {

		public int compare(ApdmFile a, ApdmFile b) {
			return a.getStartDate().compareTo(b.getStartDate());
		}
	}
}
