// Stand-in for the device SDK's raw file reader: parses one recording in the stand-in's raw .apdm
// text format (README.md).
package com.zalrito.swig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

final class RawRecording {

	String caseId;
	long moduleId = 0;
	long startMillis;
	double sampleRate = 128;
	int nSamples = 0;
	/* samples as x, y, z triples one after another */
	double[] accelerometer = new double[0];
	double[] gyroscope = new double[0];
	double[] magnetometer = new double[0];

	/**
	 * Reads the file, setting the progress from fileStart to fileEnd percent as it goes; a missing or
	 * bad file throws IOException.
	 */
	static RawRecording read(String path, apdm_progress_t progress, double fileStart, double fileEnd)
			throws IOException {
		File file = new File(path);
		double length = Math.max(1, file.length());
		RawRecording recording = new RawRecording();
		long bytesRead = 0;
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line = reader.readLine();
			if (!"APDM-RAW 1".equals(line)) {
				throw new IOException("Not a raw APDM file: " + path);
			}
			Long start = null;
			while ((line = reader.readLine()) != null && !line.equals("data")) {
				int equals = line.indexOf('=');
				if (equals < 0) {
					continue;
				}
				String key = line.substring(0, equals).trim();
				String value = line.substring(equals + 1).trim();
				try {
					if (key.equals("caseId")) {
						recording.caseId = value;
					} else if (key.equals("moduleId")) {
						recording.moduleId = Long.parseLong(value);
					} else if (key.equals("start")) {
						start = Long.parseLong(value);
					} else if (key.equals("sampleRate")) {
						recording.sampleRate = Double.parseDouble(value);
					}
				} catch (NumberFormatException e) {
					throw new IOException("Bad header line in " + path + ": " + line);
				}
			}
			if (recording.caseId == null || recording.caseId.isEmpty() || start == null) {
				throw new IOException("Header without caseId or start in " + path);
			}
			recording.startMillis = start;
			int n = 0;
			while ((line = reader.readLine()) != null) {
				bytesRead += line.length() + 1;
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				String[] fields = line.split("\\s+");
				if (fields.length != 9) {
					throw new IOException("Bad sample line in " + path + ": " + line);
				}
				if (n == recording.accelerometer.length / 3) {
					int capacity = Math.max(1024, n * 2) * 3;
					recording.accelerometer = Arrays.copyOf(recording.accelerometer, capacity);
					recording.gyroscope = Arrays.copyOf(recording.gyroscope, capacity);
					recording.magnetometer = Arrays.copyOf(recording.magnetometer, capacity);
				}
				try {
					for (int axis = 0; axis < 3; axis++) {
						recording.accelerometer[n * 3 + axis] = Double.parseDouble(fields[axis]);
						recording.gyroscope[n * 3 + axis] = Double.parseDouble(fields[3 + axis]);
						recording.magnetometer[n * 3 + axis] = Double.parseDouble(fields[6 + axis]);
					}
				} catch (NumberFormatException e) {
					throw new IOException("Bad sample line in " + path + ": " + line);
				}
				n++;
				if (n % 1024 == 0) {
					progress.setPercentComplete(fileStart + (fileEnd - fileStart) * Math.min(1, bytesRead / length));
				}
			}
			recording.nSamples = n;
		}
		progress.setPercentComplete(fileEnd);
		return recording;
	}

	/**
	 * Sample time in microseconds since the epoch.
	 */
	long timeMicros(int sample) {
		return startMillis * 1000 + Math.round(sample * 1e6 / sampleRate);
	}
}
