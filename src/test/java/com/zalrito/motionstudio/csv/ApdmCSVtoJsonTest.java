/*
 * Checks ApdmCSVtoJson.exportToJson by building CSV text in memory, writing it to a temporary file
 * and parsing the JSON the exporter writes to a byte stream. The header and row helpers produce a
 * Time column followed by nine columns per case id, three signals times three axes. Row values
 * count up from a given start, so each expected sample can be traced back to its column. The tests
 * cover the export with no options, and the signal filter and sample limit under tab and comma
 * delimiters.
 */
package com.zalrito.motionstudio.csv;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrito.common.jvm.util.HdfExportOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApdmCSVtoJsonTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Columns are named caseId/signal/axis, so two case ids give 18 data columns after Time; d is
	 * the delimiter put before each column name.
	 */
	private static String header(String d, String... caseIds) {
		StringBuilder header = new StringBuilder("Time");
		for (String caseId : caseIds) {
			for (String signal : new String[] { "Accelerometer", "Gyroscope", "Magnetometer" }) {
				for (String axis : new String[] { "X", "Y", "Z" }) {
					header.append(d).append(caseId).append('/').append(signal).append('/').append(axis);
				}
			}
		}
		return header.append('\n').toString();
	}

	/**
	 * Writes time, then count values first, first+1 and so on; first is a double, so a start of 0
	 * with count 3 gives 0.0, 1.0 and 2.0.
	 */
	private static String row(String d, long time, double first, int count) {
		StringBuilder row = new StringBuilder(Long.toString(time));
		for (int i = 0; i < count; i++) {
			row.append(d).append(first + i);
		}
		return row.append('\n').toString();
	}

	private JsonNode export(String csv, HdfExportOptions options) throws Exception {
		File file = folder.newFile();
		Files.writeString(file.toPath(), csv);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ApdmCSVtoJson.exportToJson(file.getPath(), out, options);
		return new ObjectMapper().readTree(out.toByteArray());
	}

	@Test
	public void exportsTheCsvAsTheHdfJson() throws Exception {
		String csv = header(";", "SI-000123", "SI-000124") + row(";", 1000, 0, 18) + row(";", 2000, 50, 18);

		// With null options, both rows and all three signals of each sensor are expected in the
		// output.
		JsonNode json = export(csv, null);

		assertEquals(0, json.get("fileFormatVersion").asInt());
		assertEquals(2, json.get("sensors").size());
		JsonNode first = json.get("sensors").get(0);
		assertEquals("SI-000123", first.get("caseId").asText());
		assertEquals("[1000,2000]", first.get("time").toString());
		assertEquals("Accelerometer", first.get("signals").get(0).get("name").asText());
		// Sensor 0's accelerometer is data columns 0 to 2, so it holds values 0 to 2 from the
		// first row and 50 to 52 from the second.
		assertEquals("[[0.0,1.0,2.0],[50.0,51.0,52.0]]", first.get("signals").get(0).get("samples").toString());
		assertEquals("Magnetometer", first.get("signals").get(2).get("name").asText());
		JsonNode second = json.get("sensors").get(1);
		assertEquals("SI-000124", second.get("caseId").asText());
		assertEquals("[1000,2000]", second.get("time").toString());
		assertEquals("Gyroscope", second.get("signals").get(1).get("name").asText());
		// Sensor 1 starts at data column 9, and its gyroscope follows its accelerometer, so it is
		// columns 12 to 14.
		assertEquals("[[12.0,13.0,14.0],[62.0,63.0,64.0]]", second.get("signals").get(1).get("samples").toString());
	}

	@Test
	public void readsTabAndCommaDelimitersAndAppliesOptions() throws Exception {
		HdfExportOptions options = new HdfExportOptions();
		options.setSignals(List.of("Magnetometer"));
		options.setMaxSamples(2);
		for (String d : new String[] { "\t", "," }) {
			String csv = header(d, "SI-000123") + row(d, 0, 0, 9) + row(d, 10, 10, 9) + row(d, 20, 20, 9);

			JsonNode sensor = export(csv, options).get("sensors").get(0);

			assertEquals("[0,20]", sensor.get("time").toString());
			assertEquals(1, sensor.get("signals").size());
			// Magnetometer is data columns 6 to 8; with three rows and maxSamples 2, the expected
			// output keeps the first and last rows, times 0 and 20.
			assertEquals("[[6.0,7.0,8.0],[26.0,27.0,28.0]]", sensor.get("signals").get(0).get("samples").toString());
		}
	}
}
