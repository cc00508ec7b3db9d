// Stand-in for the device SDK's native algorithms (com.zalrito.swig.apdm): conversion of the
// stand-in's raw .apdm files to HDF5 or CSV, gyroscope and magnetometer recalibration from HDF5
// (layout in README.md; real HDF5 through Debian's hdf.hdf5lib), and the SDK log file.
package com.zalrito.swig;

import com.zalrito.APDMException;
import com.zalrito.ApdmLog;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import hdf.hdf5lib.exceptions.HDF5Exception;
import hdf.hdf5lib.structs.H5G_info_t;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class apdm {

	static final int FILE_FORMAT_VERSION = 5;
	static final int MIN_RECALIBRATION_SAMPLES = 128;
	static final double MAX_STATIONARY_GYRO_STD = 0.05;
	static final double MIN_MAG_RANGE = 20;
	static final double MAX_MAG_FIT_SPREAD = 0.15;
	static final String[] SIGNALS = {"Accelerometer", "Gyroscope", "Magnetometer"};
	static final String[] AXES = {"X", "Y", "Z"};

	public static void apdm_set_log_file(String path) throws APDMException {
		ApdmLog.setLogFile(path);
	}

	public static void apdm_close_log_file() {
		ApdmLog.closeLogFile();
	}

	/**
	 * Converts the source recordings into the one destination file, each source as one sensor: HDF5
	 * when formatHdf, otherwise CSV with the given delimiter. The stand-in's raw files already hold SI
	 * units, so calibration files, storeRaw, storeSi and compress change nothing. Returns an
	 * APDM_Status value: APDM_FILE_ERROR for a missing or bad source or an unwritable destination.
	 */
	public static int apdm_process_raw(String[] sourceFiles, String[] calibrationFiles, int nFilesPerImport,
			String destFile, boolean storeRaw, boolean storeSi, boolean formatHdf, boolean compress,
			char csvDelimiter, apdm_progress_t progress) {
		progress.setNumFiles(sourceFiles.length);
		progress.setPercentComplete(0);
		List<RawRecording> recordings = new ArrayList<RawRecording>();
		try {
			for (int i = 0; i < sourceFiles.length; i++) {
				progress.setCurrentFile(i);
				double fileStart = 90.0 * i / sourceFiles.length;
				double fileEnd = 90.0 * (i + 1) / sourceFiles.length;
				recordings.add(RawRecording.read(sourceFiles[i], progress, fileStart, fileEnd));
			}
			if (formatHdf) {
				writeHdf(destFile, recordings);
			} else {
				writeCsv(destFile, recordings, csvDelimiter);
			}
		} catch (IOException | HDF5Exception e) {
			ApdmLog.log(apdm_logging_level_t.APDM_LL_WARNING, "Raw data conversion to " + destFile + " failed: "
					+ e.getMessage());
			new File(destFile).delete();
			return APDM_Status.APDM_FILE_ERROR.swigValue();
		}
		progress.setPercentComplete(100);
		ApdmLog.log(apdm_logging_level_t.APDM_LL_INFO, "Converted " + sourceFiles.length + " raw file(s) to "
				+ destFile);
		return APDM_Status.APDM_OK.swigValue();
	}

	/**
	 * Gyroscope bias from a stationary recording: the mean per axis, written to the block as "GYRC" and
	 * three little-endian doubles.
	 */
	public static int apdm_recalibrate_gyroscopes_from_h5(String h5File, SWIGTYPE_p_unsigned_char block) {
		double[] gyro = readFirstSensorSignal(h5File, "Gyroscope");
		if (gyro == null) {
			return APDM_Status.APDM_FILE_ERROR.swigValue();
		}
		int n = gyro.length / 3;
		if (n < MIN_RECALIBRATION_SAMPLES) {
			return APDM_Status.APDM_RECALIBRATION_INSUFFICIENT_DATA.swigValue();
		}
		double[] bias = new double[3];
		for (int axis = 0; axis < 3; axis++) {
			double sum = 0;
			for (int i = 0; i < n; i++) {
				sum += gyro[i * 3 + axis];
			}
			bias[axis] = sum / n;
			double squares = 0;
			for (int i = 0; i < n; i++) {
				double d = gyro[i * 3 + axis] - bias[axis];
				squares += d * d;
			}
			if (Math.sqrt(squares / n) > MAX_STATIONARY_GYRO_STD) {
				return APDM_Status.APDM_RECALIBRATION_BAD_FIT.swigValue();
			}
		}
		writeBlock(block.bytes, "GYRC", bias);
		return APDM_Status.APDM_OK.swigValue();
	}

	/**
	 * Magnetometer hard-iron offset from a recording turned through many orientations: the centre of
	 * the min/max box per axis, written to the block as "MAGC", three offset doubles and the field
	 * magnitude (the given one, or when 0 the mean distance from the centre). On success the first
	 * numSamples[0] samples go to uncalibrated and calibrated (x, y, z each) and numSamples[0] is set to
	 * the number written.
	 */
	public static int apdm_recalibrate_magnetometers_from_h5(String h5File, double fieldMagnitude,
			SWIGTYPE_p_unsigned_char block, SWIGTYPE_p_double uncalibrated, SWIGTYPE_p_double calibrated,
			int[] numSamples) {
		double[] mag = readFirstSensorSignal(h5File, "Magnetometer");
		if (mag == null) {
			return APDM_Status.APDM_FILE_ERROR.swigValue();
		}
		int n = mag.length / 3;
		if (n < MIN_RECALIBRATION_SAMPLES) {
			return APDM_Status.APDM_RECALIBRATION_INSUFFICIENT_DATA.swigValue();
		}
		double[] offset = new double[3];
		for (int axis = 0; axis < 3; axis++) {
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < n; i++) {
				min = Math.min(min, mag[i * 3 + axis]);
				max = Math.max(max, mag[i * 3 + axis]);
			}
			if (max - min < MIN_MAG_RANGE) {
				return APDM_Status.APDM_RECALIBRATION_INSUFFICIENT_MOVEMENT.swigValue();
			}
			offset[axis] = (min + max) / 2;
		}
		double[] distances = new double[n];
		double sum = 0;
		for (int i = 0; i < n; i++) {
			double dx = mag[i * 3] - offset[0];
			double dy = mag[i * 3 + 1] - offset[1];
			double dz = mag[i * 3 + 2] - offset[2];
			distances[i] = Math.sqrt(dx * dx + dy * dy + dz * dz);
			sum += distances[i];
		}
		double mean = sum / n;
		double field = fieldMagnitude != 0 ? fieldMagnitude : mean;
		double squares = 0;
		for (int i = 0; i < n; i++) {
			squares += (distances[i] - mean) * (distances[i] - mean);
		}
		if (Math.sqrt(squares / n) > MAX_MAG_FIT_SPREAD * field) {
			return APDM_Status.APDM_RECALIBRATION_BAD_FIT.swigValue();
		}
		writeBlock(block.bytes, "MAGC", offset[0], offset[1], offset[2], field);
		int count = Math.min(n, numSamples[0]);
		for (int i = 0; i < count; i++) {
			for (int axis = 0; axis < 3; axis++) {
				uncalibrated.values[i * 3 + axis] = mag[i * 3 + axis];
				calibrated.values[i * 3 + axis] = mag[i * 3 + axis] - offset[axis];
			}
		}
		numSamples[0] = count;
		return APDM_Status.APDM_OK.swigValue();
	}

	/**
	 * Clears the block, then writes the tag and the doubles little-endian.
	 */
	private static void writeBlock(byte[] block, String tag, double... values) {
		Arrays.fill(block, (byte) 0);
		ByteBuffer buffer = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(tag.getBytes(StandardCharsets.US_ASCII));
		for (double value : values) {
			buffer.putDouble(value);
		}
	}

	private static void writeHdf(String destFile, List<RawRecording> recordings) {
		long file = H5.H5Fcreate(destFile, HDF5Constants.H5F_ACC_TRUNC, HDF5Constants.H5P_DEFAULT,
				HDF5Constants.H5P_DEFAULT);
		try {
			writeAttribute(file, "FileFormatVersion", HDF5Constants.H5T_STD_I32LE, HDF5Constants.H5T_NATIVE_INT32,
					new int[] {FILE_FORMAT_VERSION});
			long sensors = H5.H5Gcreate(file, "Sensors", HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT,
					HDF5Constants.H5P_DEFAULT);
			try {
				for (RawRecording recording : recordings) {
					writeSensor(sensors, recording);
				}
			} finally {
				H5.H5Gclose(sensors);
			}
		} finally {
			H5.H5Fclose(file);
		}
	}

	private static void writeSensor(long sensors, RawRecording recording) {
		long group = H5.H5Gcreate(sensors, recording.caseId, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT,
				HDF5Constants.H5P_DEFAULT);
		try {
			writeAttribute(group, "ModuleId", HDF5Constants.H5T_STD_I64LE, HDF5Constants.H5T_NATIVE_INT64,
					new long[] {recording.moduleId});
			int n = recording.nSamples;
			long[] time = new long[n];
			for (int i = 0; i < n; i++) {
				time[i] = recording.timeMicros(i);
			}
			writeDataset(group, "Time", HDF5Constants.H5T_STD_I64LE, HDF5Constants.H5T_NATIVE_INT64,
					new long[] {n}, time, n);
			writeDataset(group, "Accelerometer", HDF5Constants.H5T_IEEE_F64LE, HDF5Constants.H5T_NATIVE_DOUBLE,
					new long[] {n, 3}, Arrays.copyOf(recording.accelerometer, n * 3), n);
			writeDataset(group, "Gyroscope", HDF5Constants.H5T_IEEE_F64LE, HDF5Constants.H5T_NATIVE_DOUBLE,
					new long[] {n, 3}, Arrays.copyOf(recording.gyroscope, n * 3), n);
			writeDataset(group, "Magnetometer", HDF5Constants.H5T_IEEE_F64LE, HDF5Constants.H5T_NATIVE_DOUBLE,
					new long[] {n, 3}, Arrays.copyOf(recording.magnetometer, n * 3), n);
		} finally {
			H5.H5Gclose(group);
		}
	}

	private static void writeAttribute(long object, String name, long fileType, long memoryType, Object value) {
		long space = H5.H5Screate_simple(1, new long[] {1}, null);
		try {
			long attribute = H5.H5Acreate(object, name, fileType, space, HDF5Constants.H5P_DEFAULT,
					HDF5Constants.H5P_DEFAULT);
			try {
				H5.H5Awrite(attribute, memoryType, value);
			} finally {
				H5.H5Aclose(attribute);
			}
		} finally {
			H5.H5Sclose(space);
		}
	}

	private static void writeDataset(long group, String name, long fileType, long memoryType, long[] dims,
			Object data, int nSamples) {
		long space = H5.H5Screate_simple(dims.length, dims, null);
		try {
			long dataset = H5.H5Dcreate(group, name, fileType, space, HDF5Constants.H5P_DEFAULT,
					HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);
			try {
				if (nSamples > 0) {
					H5.H5Dwrite(dataset, memoryType, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL,
							HDF5Constants.H5P_DEFAULT, data);
				}
			} finally {
				H5.H5Dclose(dataset);
			}
		} finally {
			H5.H5Sclose(space);
		}
	}

	/**
	 * The [N][3] signal of the first sensor (in name order) under /Sensors, flattened; null when the
	 * file is missing, unreadable or not in the layout.
	 */
	private static double[] readFirstSensorSignal(String h5File, String signal) {
		if (!new File(h5File).isFile()) {
			return null;
		}
		long file = -1;
		try {
			file = H5.H5Fopen(h5File, HDF5Constants.H5F_ACC_RDONLY, HDF5Constants.H5P_DEFAULT);
			if (!H5.H5Lexists(file, "Sensors", HDF5Constants.H5P_DEFAULT)) {
				return null;
			}
			long sensors = H5.H5Gopen(file, "Sensors", HDF5Constants.H5P_DEFAULT);
			String sensorName;
			try {
				H5G_info_t info = H5.H5Gget_info(sensors);
				if (info.nlinks == 0) {
					return null;
				}
				sensorName = H5.H5Lget_name_by_idx(sensors, ".", HDF5Constants.H5_INDEX_NAME,
						HDF5Constants.H5_ITER_INC, 0, HDF5Constants.H5P_DEFAULT);
			} finally {
				H5.H5Gclose(sensors);
			}
			String path = "/Sensors/" + sensorName + "/" + signal;
			if (!H5.H5Lexists(file, "/Sensors/" + sensorName, HDF5Constants.H5P_DEFAULT)
					|| !H5.H5Lexists(file, path, HDF5Constants.H5P_DEFAULT)) {
				return null;
			}
			long dataset = H5.H5Dopen(file, path, HDF5Constants.H5P_DEFAULT);
			try {
				long space = H5.H5Dget_space(dataset);
				long[] dims = new long[2];
				try {
					if (H5.H5Sget_simple_extent_ndims(space) != 2) {
						return null;
					}
					H5.H5Sget_simple_extent_dims(space, dims, null);
				} finally {
					H5.H5Sclose(space);
				}
				if (dims[1] != 3) {
					return null;
				}
				double[] values = new double[(int) (dims[0] * 3)];
				if (values.length > 0) {
					H5.H5Dread(dataset, HDF5Constants.H5T_NATIVE_DOUBLE, HDF5Constants.H5S_ALL,
							HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, values);
				}
				return values;
			} finally {
				H5.H5Dclose(dataset);
			}
		} catch (HDF5Exception e) {
			ApdmLog.log(apdm_logging_level_t.APDM_LL_WARNING, "Cannot read " + signal + " from " + h5File + ": "
					+ e.getMessage());
			return null;
		} finally {
			if (file >= 0) {
				H5.H5Fclose(file);
			}
		}
	}

	/**
	 * CSV: a header of Time and caseId/Signal/Axis columns, sensor after sensor, then one row per
	 * sample (as many as the shortest recording has) with the first sensor's time in microseconds.
	 */
	private static void writeCsv(String destFile, List<RawRecording> recordings, char delimiter)
			throws IOException {
		int nRows = Integer.MAX_VALUE;
		for (RawRecording recording : recordings) {
			nRows = Math.min(nRows, recording.nSamples);
		}
		if (recordings.isEmpty()) {
			nRows = 0;
		}
		try (PrintWriter out = new PrintWriter(destFile, StandardCharsets.UTF_8)) {
			StringBuilder line = new StringBuilder("Time");
			for (RawRecording recording : recordings) {
				for (String signal : SIGNALS) {
					for (String axis : AXES) {
						line.append(delimiter).append(recording.caseId).append('/').append(signal).append('/')
								.append(axis);
					}
				}
			}
			out.print(line.append('\n'));
			for (int i = 0; i < nRows; i++) {
				line.setLength(0);
				line.append(recordings.get(0).timeMicros(i));
				for (RawRecording recording : recordings) {
					for (double[] values : new double[][] {recording.accelerometer, recording.gyroscope,
							recording.magnetometer}) {
						for (int axis = 0; axis < 3; axis++) {
							line.append(delimiter).append(values[i * 3 + axis]);
						}
					}
				}
				out.print(line.append('\n'));
			}
			if (out.checkError()) {
				throw new IOException("Cannot write " + destFile);
			}
		}
	}
}
