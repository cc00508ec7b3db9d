/*
 * Reads a CSV recording into the same sensor model the HDF5 reader builds, then passes it to
 * ApdmHDFtoJson.writeJson so the export options apply in the same way. The whole file is held in
 * memory first. Times and value rows are read, then the header columns are grouped per sensor and
 * per signal, and each signal's values are packed row by row.
 */
package com.zalrito.motionstudio.csv;

import com.zalrito.common.hdf.util.ApdmHDFtoJson;
import com.zalrito.common.hdf.util.ApdmHDFtoJson.SensorRecording;
import com.zalrito.common.hdf.util.ApdmHDFtoJson.Signal;
import com.zalrito.common.jvm.util.HdfExportOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Writes a CSV recording as the JSON that ApdmHDFtoJson writes, with fileFormatVersion 0. The
 * header is Time followed by one column per axis named caseId/Signal/Axis; each row holds the time
 * in microseconds and the values. The delimiter is ',', ';' or tab, whichever the header uses most.
 */
public class ApdmCSVtoJson {

	/**
	 * Throws IOException for an empty file, a row whose field count differs from the header's, a
	 * number that does not parse, or a column name that does not have three parts; out receives
	 * nothing in these cases.
	 */
	public static void exportToJson(String dataFilePath, OutputStream out, HdfExportOptions options)
			throws IOException {
		List<String> header;
		String delimiter;
		List<Long> times = new ArrayList<Long>();
		List<double[]> rows = new ArrayList<double[]>();
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(dataFilePath), StandardCharsets.UTF_8)) {
			String headerLine = reader.readLine();
			if (headerLine == null) {
				throw new IOException("Empty CSV file " + dataFilePath);
			}
			// Quoted because split takes a regular expression, so the delimiter is matched
			// literally.
			delimiter = Pattern.quote(findDelimiter(headerLine));
			// Limit -1 keeps trailing empty fields, so a row ending in a delimiter still counts
			// them: "1,2," gives 3 fields, not 2.
			header = List.of(headerLine.split(delimiter, -1));

			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines, such as a trailing one, are skipped rather than failing the
				// field-count check.
				if (line.isBlank()) {
					continue;
				}
				String[] fields = line.split(delimiter, -1);
				if (fields.length != header.size()) {
					throw new IOException("CSV row has " + fields.length + " fields, the header "
							+ header.size() + ": " + line);
				}
				double[] row = new double[fields.length];
				// Column 0 is the time, parsed below as a long; row[0] stays 0 and is never read,
				// since signal columns start at 1.
				for (int column = 1; column < fields.length; column++) {
					row[column] = Double.parseDouble(fields[column].trim());
				}
				// Long.parseLong rejects a time such as "1.5", although the value columns accept
				// decimals.
				times.add(Long.parseLong(fields[0].trim()));
				rows.add(row);
			}
		} catch (NumberFormatException e) {
			// A NumberFormatException from either parse is turned into an IOException that names
			// the file.
			throw new IOException("Bad number in CSV file " + dataFilePath + ": " + e.getMessage(), e);
		}

		long[] time = new long[times.size()];
		for (int i = 0; i < time.length; i++) {
			time[i] = times.get(i);
		}

		// columns of each signal of each sensor, in header order
		Map<String, Map<String, List<Integer>>> columnsBySensor = new LinkedHashMap<String, Map<String, List<Integer>>>();
		// Starts at 1, so the name of the time column is never checked.
		for (int column = 1; column < header.size(); column++) {
			// Trimmed before splitting, so spaces around the delimiter do not reach the names: "
			// S1/Gyroscope/X" gives S1, Gyroscope and X.
			String[] parts = header.get(column).trim().split("/");
			if (parts.length != 3) {
				throw new IOException("CSV column " + header.get(column) + " is not caseId/Signal/Axis");
			}
			// LinkedHashMap keeps first-appearance order, so sensors and signals are written in
			// header order and a signal's axes in column order. The axis name itself is dropped:
			// S1/Gyroscope/X at column 1 and S1/Gyroscope/Y at column 2 make signal Gyroscope of
			// sensor S1 with columns [1, 2], width 2.
			columnsBySensor.computeIfAbsent(parts[0], k -> new LinkedHashMap<String, List<Integer>>())
					.computeIfAbsent(parts[1], k -> new ArrayList<Integer>()).add(column);
		}

		List<SensorRecording> sensors = new ArrayList<SensorRecording>();
		for (Map.Entry<String, Map<String, List<Integer>>> sensorColumns : columnsBySensor.entrySet()) {
			// All sensors share one time array, because a CSV row holds one time for every column.
			SensorRecording sensor = new SensorRecording(sensorColumns.getKey(), time);
			for (Map.Entry<String, List<Integer>> signalColumns : sensorColumns.getValue().entrySet()) {
				List<Integer> columns = signalColumns.getValue();
				double[] values = new double[rows.size() * columns.size()];
				for (int i = 0; i < rows.size(); i++) {
					for (int axis = 0; axis < columns.size(); axis++) {
						// Packs values row after row, as the HDF5 reader does: with width 3, row 2
						// axis 1 lands at index 2*3+1 = 7.
						values[i * columns.size() + axis] = rows.get(i)[columns.get(axis)];
					}
				}
				sensor.signals.add(new Signal(signalColumns.getKey(), columns.size(), values));
			}
			sensors.add(sensor);
		}
		ApdmHDFtoJson.writeJson(out, 0, sensors, options);
	}

	private static String findDelimiter(String headerLine) {
		String delimiter = ",";
		// Starting below zero lets ',' win when the header has none of the three characters; the
		// test is strictly greater, so a tie keeps the earlier candidate: "a;b,c" gives ','.
		long mostUses = -1;
		for (String candidate : new String[] { ",", ";", "\t" }) {
			long uses = headerLine.chars().filter(c -> c == candidate.charAt(0)).count();
			if (uses > mostUses) {
				mostUses = uses;
				delimiter = candidate;
			}
		}
		return delimiter;
	}
}
