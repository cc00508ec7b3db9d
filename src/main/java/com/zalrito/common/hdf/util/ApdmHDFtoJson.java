package com.zalrito.common.hdf.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.zalrito.common.jvm.util.HdfExportOptions;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import hdf.hdf5lib.exceptions.HDF5Exception;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a recording as JSON:
 * {"fileFormatVersion":v,"sensors":[{"caseId":..,"time":[..],"signals":[{"name":..,"samples":[[x,y,z],..]},..]},..]}
 */
public class ApdmHDFtoJson {

	/** The signal datasets of a sensor group, in the order they are written. */
	static final String[] SIGNAL_NAMES = { "Accelerometer", "Gyroscope", "Magnetometer" };

	/** One sensor's recording: sample times in microseconds and its signals. */
	public static class SensorRecording {
		public final String caseId;
		public final long[] time;
		public final List<Signal> signals = new ArrayList<Signal>();

		public SensorRecording(String caseId, long[] time) {
			this.caseId = caseId;
			this.time = time;
		}
	}

	/** One signal: width values per sample, stored sample after sample. */
	public static class Signal {
		public final String name;
		public final int width;
		public final double[] values;

		public Signal(String name, int width, double[] values) {
			this.name = name;
			this.width = width;
			this.values = values;
		}
	}

	/**
	 * Reads the HDF5 recording (root attribute FileFormatVersion, one group per sensor under
	 * /Sensors holding Time and the signal datasets) and writes it to out, which is left open.
	 */
	public static void exportToJson(String dataFilePath, OutputStream out, HdfExportOptions options)
			throws IOException {
		int fileFormatVersion;
		List<SensorRecording> sensors = new ArrayList<SensorRecording>();
		try {
			long fid = H5.H5Fopen(dataFilePath, HDF5Constants.H5F_ACC_RDONLY, HDF5Constants.H5P_DEFAULT);
			try {
				int[] version = new int[1];
				long aid = H5.H5Aopen_by_name(fid, "/", "FileFormatVersion", HDF5Constants.H5P_DEFAULT,
						HDF5Constants.H5P_DEFAULT);
				try {
					H5.H5Aread(aid, HDF5Constants.H5T_NATIVE_INT32, version);
				} finally {
					H5.H5Aclose(aid);
				}
				fileFormatVersion = version[0];

				long gid = H5.H5Gopen(fid, "/Sensors", HDF5Constants.H5P_DEFAULT);
				try {
					long count = H5.H5Gget_info(gid).nlinks;
					for (long i = 0; i < count; i++) {
						String caseId = H5.H5Lget_name_by_idx(gid, ".", HDF5Constants.H5_INDEX_NAME,
								HDF5Constants.H5_ITER_INC, i, HDF5Constants.H5P_DEFAULT);
						sensors.add(readSensor(fid, caseId));
					}
				} finally {
					H5.H5Gclose(gid);
				}
			} finally {
				H5.H5Fclose(fid);
			}
		} catch (HDF5Exception e) {
			throw new IOException("Cannot read HDF5 file " + dataFilePath + ": " + e.getMessage(), e);
		}
		writeJson(out, fileFormatVersion, sensors, options);
	}

	private static SensorRecording readSensor(long fid, String caseId) {
		String path = "/Sensors/" + caseId + "/";
		long[] time = new long[(int) readDimensions(fid, path + "Time")[0]];
		readDataset(fid, path + "Time", HDF5Constants.H5T_NATIVE_INT64, time);
		SensorRecording sensor = new SensorRecording(caseId, time);
		for (String name : SIGNAL_NAMES) {
			long[] dims = readDimensions(fid, path + name);
			double[] values = new double[(int) (dims[0] * dims[1])];
			readDataset(fid, path + name, HDF5Constants.H5T_NATIVE_DOUBLE, values);
			sensor.signals.add(new Signal(name, (int) dims[1], values));
		}
		return sensor;
	}

	private static long[] readDimensions(long fid, String path) {
		long did = H5.H5Dopen(fid, path, HDF5Constants.H5P_DEFAULT);
		try {
			long sid = H5.H5Dget_space(did);
			try {
				long[] dims = new long[H5.H5Sget_simple_extent_ndims(sid)];
				H5.H5Sget_simple_extent_dims(sid, dims, null);
				return dims;
			} finally {
				H5.H5Sclose(sid);
			}
		} finally {
			H5.H5Dclose(did);
		}
	}

	private static void readDataset(long fid, String path, long memType, Object buffer) {
		long did = H5.H5Dopen(fid, path, HDF5Constants.H5P_DEFAULT);
		try {
			H5.H5Dread(did, memType, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL,
					HDF5Constants.H5P_DEFAULT, buffer);
		} finally {
			H5.H5Dclose(did);
		}
	}

	/**
	 * Writes the sensors as JSON to out and leaves out open. Only the signals named in
	 * options.signals are written (null: all); with options.maxSamples > 0 every k-th sample is
	 * written, k chosen so that at most maxSamples remain. Null options write everything.
	 */
	public static void writeJson(OutputStream out, int fileFormatVersion, List<SensorRecording> sensors,
			HdfExportOptions options) throws IOException {
		List<String> included = options == null ? null : options.getSignals();
		int maxSamples = options == null ? 0 : options.getMaxSamples();

		JsonGenerator json = new JsonFactory().createGenerator(out);
		json.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		json.writeStartObject();
		json.writeNumberField("fileFormatVersion", fileFormatVersion);
		json.writeArrayFieldStart("sensors");
		for (SensorRecording sensor : sensors) {
			int sampleCount = sensor.time.length;
			int step = 1;
			if (maxSamples > 0 && sampleCount > maxSamples) {
				// the smallest step that leaves at most maxSamples samples
				step = (sampleCount + maxSamples - 1) / maxSamples;
			}
			json.writeStartObject();
			json.writeStringField("caseId", sensor.caseId);
			json.writeArrayFieldStart("time");
			for (int i = 0; i < sampleCount; i += step) {
				json.writeNumber(sensor.time[i]);
			}
			json.writeEndArray();
			json.writeArrayFieldStart("signals");
			for (Signal signal : sensor.signals) {
				if (included != null && !included.contains(signal.name)) {
					continue;
				}
				json.writeStartObject();
				json.writeStringField("name", signal.name);
				json.writeArrayFieldStart("samples");
				for (int i = 0; i < sampleCount; i += step) {
					json.writeStartArray();
					for (int axis = 0; axis < signal.width; axis++) {
						json.writeNumber(signal.values[i * signal.width + axis]);
					}
					json.writeEndArray();
				}
				json.writeEndArray();
				json.writeEndObject();
			}
			json.writeEndArray();
			json.writeEndObject();
		}
		json.writeEndArray();
		json.writeEndObject();
		json.close();
	}
}
