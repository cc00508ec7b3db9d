/*
 * Tests the JSON export of recordings written by Hdf5Recordings. export writes into a byte buffer
 * and parses it back with Jackson, so the tests compare trees and compact strings. One test checks
 * the full layout with null options. The other checks that options pick signals by name and thin
 * the samples to at most maxSamples, and covers zero and an empty list.
 */
package com.zalrito.common.hdf.util;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrito.common.jvm.util.HdfExportOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApdmHDFtoJsonTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private JsonNode export(File file, HdfExportOptions options) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ApdmHDFtoJson.exportToJson(file.getPath(), out, options);
		return new ObjectMapper().readTree(out.toByteArray());
	}

	@Test
	public void exportsTheRecordingAsJson() throws Exception {
		File file = Hdf5Recordings.write(folder.newFile("r.h5"), "SI-000123", 1234, 3);

		// Null options gives every signal and every sample.
		JsonNode json = export(file, null);

		assertEquals(5, json.get("fileFormatVersion").asInt());
		assertEquals(1, json.get("sensors").size());
		JsonNode sensor = json.get("sensors").get(0);
		assertEquals("SI-000123", sensor.get("caseId").asText());
		// Times are 1000 * i for the three samples. Accelerometer axis a of sample i is i + a /
		// 10, so sample 1 is [1.0,1.1,1.2].
		assertEquals("[0,1000,2000]", sensor.get("time").toString());
		JsonNode signals = sensor.get("signals");
		assertEquals(3, signals.size());
		assertEquals("Accelerometer", signals.get(0).get("name").asText());
		assertEquals("[[0.0,0.1,0.2],[1.0,1.1,1.2],[2.0,2.1,2.2]]", signals.get(0).get("samples").toString());
		assertEquals("Gyroscope", signals.get(1).get("name").asText());
		assertEquals("Magnetometer", signals.get(2).get("name").asText());
		// The magnetometer adds 200, so sample 2 is 200 + 2 + a / 10, giving [202.0,202.1,202.2].
		assertEquals("[202.0,202.1,202.2]", signals.get(2).get("samples").get(2).toString());
	}

	@Test
	public void optionsSelectSignalsAndThinSamples() throws Exception {
		File file = Hdf5Recordings.write(folder.newFile("r.h5"), "SI-000123", 1234, 5);
		// The JSON also holds an unknown "other" key, so reading the options must tolerate
		// properties it does not map.
		HdfExportOptions options = new ObjectMapper().readValue(
				"{\"signals\":[\"Gyroscope\"],\"maxSamples\":2,\"other\":1}", HdfExportOptions.class);

		JsonNode sensor = export(file, options).get("sensors").get(0);

		// 5 samples, at most 2: every 3rd sample
		assertEquals("[0,3000]", sensor.get("time").toString());
		assertEquals(1, sensor.get("signals").size());
		assertEquals("Gyroscope", sensor.get("signals").get(0).get("name").asText());
		// Gyroscope values are 100 + i + a / 10. The kept samples 0 and 3 give [100.0,100.1,100.2]
		// and [103.0,103.1,103.2].
		assertEquals("[[100.0,100.1,100.2],[103.0,103.1,103.2]]",
				sensor.get("signals").get(0).get("samples").toString());

		// maxSamples 0 and an empty list of signals
		options.setMaxSamples(0);
		// The same options object is changed and reused for the second export.
		options.setSignals(List.of());
		sensor = export(file, options).get("sensors").get(0);
		// With maxSamples 0 nothing is thinned and all 5 times remain. An empty signal list
		// exports no signals rather than all of them.
		assertEquals(5, sensor.get("time").size());
		assertEquals(0, sensor.get("signals").size());
	}
}
