/*
 * Writes streamed device samples to a CSV file through native apdm_ calls. initClient must run
 * first: it builds the path under the workspace's working data directory, creates the folder and
 * opens the CSV handle. pushRecords then queues one batch of per-device records, and writeOut
 * writes that batch as one numbered sample row. close releases the handle and returns the
 * resulting File, while the annotation and status methods accept calls but write nothing.
 */
package com.zalrito.motionstudio.datastream;

import com.zalrito.RecordRaw;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.RecordArray_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.apdm_;
import com.zalrito.motionstudio.util.LocaleUtil;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.util.WorkspaceUtil;
import com.zalrito.swig.DeviceInfoArray;
import com.zalrito.swig.RecordArray;
import com.zalrito.swig.SWIGTYPE_p_void;
import com.zalrito.swig.apdm_record_t;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class CsvRecordingClient implements DataRecordingClient
{

	/**
	 * Bare file name, joined with folderName in initClient to build filePathName.
	 */
	String fileName;
	String folderName;
	String filePathName;
	int numDevices;
	DeviceInfoArray deviceInfos;
	SWIGTYPE_p_void csvFileHandle;
	/**
	 * Pending batches from pushRecords, each holding one RecordRaw per device in device order;
	 * writeOut expects at most one batch here.
	 */
	ArrayList<ArrayList<RecordRaw>> queue;
	/**
	 * Sample index written with each CSV row and incremented once per written batch; it is cast to
	 * int when passed to the native call.
	 */
	long sampleNumber = 0;
	boolean storeSi = true;
	boolean storeRaw = false;
	/**
	 * List separator of the current locale, used between CSV fields.
	 */
	char delimiter = LocaleUtil.getLocaleListSeparator();

	public CsvRecordingClient(String fileName, String folderName, boolean storeSi, boolean storeRaw)
	{
		this.fileName = fileName;
		this.folderName = folderName;
		this.storeSi = storeSi;
		this.storeRaw = storeRaw;
	}

	@Override
	public File close()
	{
		// The native handle is closed before the existence check, so the check sees the file as
		// left after the close.
		apdm_.apdm_close_file_csv(this.csvFileHandle);
		File recording = new File(this.filePathName);
		if (!recording.exists())
		{
			LoggingUtil.logError("Recording *NOT* found on file system. File path: " + this.filePathName);
		}
		else
		{
			LoggingUtil.logInfo("Recording found on file system. File path: " + this.filePathName);
		}
		return recording;
	}

	@Override
	public String getFilename()
	{
		return this.fileName;
	}

	@Override
	public void initClient(int numDevices, DeviceInfoArray deviceInfos)
	{
		this.numDevices = numDevices;
		this.deviceInfos = deviceInfos;
		this.queue = new ArrayList<ArrayList<RecordRaw>>();

		String folderPath =
				WorkspaceUtil.getFilePathFromWorkspacePath(
				WorkspaceUtil.getWorkingDataDirectory().toString());
		folderPath += "/" + folderName;
		new File(folderPath).mkdirs();
		filePathName = folderPath + "/" + fileName;

		this.csvFileHandle = apdm_.apdm_create_file_csv(filePathName);
	}

	@Override
	public void pushRecords(ArrayList<RecordRaw> records)
	{
		this.queue.add(records);
	}

	@Override
	public void writeAnnotation(String text, long syncVal)
	{
	}

	@Override
	public void writeAnnotation(String text, long syncVal, long opalId)
	{
	}

	@Override
	public void writeOut(boolean flush)
	{
		// Callers must alternate pushRecords and writeOut, because only the first queued batch is
		// written and the whole queue is cleared afterwards.
		assert this.queue.size() <= 1;
		if (this.queue.isEmpty())
		{
			return;
		}
		// One slot per device, so each batch needs at least numDevices entries; with 3 devices
		// this reads queue.get(0).get(0) through get(2).
		RecordArray recordArray = RecordArray_.__newInstance(this.numDevices);
		for (int iDevice = 0; iDevice < this.numDevices; iDevice++)
		{
			apdm_record_t record = this.queue.get(0).get(iDevice).getRecord();
			recordArray.setitem(iDevice, record);
		}
		// Post-increment passes the current number, so the first row is written as sample 0 and
		// the next as sample 1.
		apdm_.apdm_write_record_csv(this.csvFileHandle,
				this.deviceInfos.cast(), recordArray.cast(),
				(int) this.sampleNumber++,
				this.numDevices, this.storeRaw, this.storeSi, this.delimiter);
		this.queue.clear();
	}

	@Override
	public void writeStatuses(Map<String, Long> deviceStatuses, long syncValue)
	{
	}

}
