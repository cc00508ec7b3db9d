/*
 * Writes streamed device samples, annotations and non-zero device statuses into an HDF file
 * through native apdm_ calls. initClient creates the folder and file and sets fileOpen.
 * pushRecords queues per-device record batches, and writeOut writes them as one block once
 * HDF_BUFFER_SIZE batches have built up, or sooner when flush is set. close writes any pending
 * annotations, closes the handle and returns the File. fileOpen gates writing and closing, and the
 * queue and annotation methods synchronize on the instance.
 */
package com.zalrito.motionstudio.datastream;

import com.zalrito.RecordRaw;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.RecordArray_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.apdm_;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.util.WorkspaceUtil;
import com.zalrito.swig.DeviceInfoArray;
import com.zalrito.swig.RecordArray;
import com.zalrito.swig.SWIGTYPE_p_hid_t;
import com.zalrito.swig.apdm_annotation_t;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HdfRecordingClient implements DataRecordingClient
{
	/**
	 * Number of queued batches at which writeOut writes a block even without flush.
	 */
	static final int HDF_BUFFER_SIZE = 32;

	String fileName;
	String folderName;
	String filePathName;
	SWIGTYPE_p_hid_t hdfFileHandle;
	int numDevices;
	DeviceInfoArray deviceInfos;
	ArrayList<ArrayList<RecordRaw>> queue;
	boolean storeSi = true;
	boolean compress = true;
	boolean storeRaw = false;
	/**
	 * Sample number of the first record in the next block; it grows by the block size, so after
	 * two full 32-batch writes it is 64.
	 */
	long sampleNumber = 0;
	/**
	 * Set by initClient and cleared by close; while false, writeOut and close only log, and while
	 * true, a second initClient is refused.
	 */
	boolean fileOpen = false;
	/**
	 * Annotations wait here until the file is open, and flushAnnotationQueueToFile empties the
	 * list.
	 */
	List<apdm_annotation_t> annotationQueue = new ArrayList<apdm_annotation_t>();

	public HdfRecordingClient(String fileName, String folderName, boolean storeSi, boolean compress, boolean storeRaw)
	{
		this.fileName = fileName;
		this.folderName = folderName;
		this.storeSi = storeSi;
		this.compress = compress;
		this.storeRaw = storeRaw;
	}

	@Override
	public File close()
	{
		if (!this.fileOpen)
		{
			Console.writeToDebugConsole("Could not close the file because the file is not open");
			return null;
		}
		// Annotations that were queued before the file opened and never flushed are written here,
		// before the handle closes.
		flushAnnotationQueueToFile();
		apdm_.apdm_close_file_hdf(this.hdfFileHandle);

		File recording = new File(this.filePathName);
		if (!recording.exists())
		{
			LoggingUtil.logError("Recording *NOT* found on file system. File path: " + this.filePathName);
		}
		else
		{
			LoggingUtil.logInfo("Recording found on file system. File path: " + this.filePathName);
		}

		this.fileOpen = false;
		return recording;
	}

	// PURPOSE:
	// process each item in the annotation queue and remove each item from the queue.
	private synchronized void flushAnnotationQueueToFile()
	{
		// Each queued annotation is logged and then written to the handle; both callers reach this
		// only while fileOpen is true.
		for (apdm_annotation_t queuedAnnotation : annotationQueue)
		{
			String annotationText = queuedAnnotation.getText();
			BigInteger annotationTime = queuedAnnotation.getTime();

			Console.writeToLogConsole(annotationText + " at " + annotationTime);

			apdm_.apdm_write_annotation(this.hdfFileHandle, queuedAnnotation);

		}
		// The list is cleared after the loop rather than during it, because removing items inside
		// a for-each loop over the same list would throw.
		annotationQueue.clear();
	}

	@Override
	public String getFilename()
	{
		return this.fileName;
	}

	@Override
	public void initClient(int numDevices, DeviceInfoArray deviceInfos)
	{
		if (fileOpen)
		{
			Console.writeToDebugConsole("Could not re-initialize HDF recording because the file is already open");
			return;
		}
		this.numDevices = numDevices;
		this.deviceInfos = deviceInfos;

		String folderPath =
				WorkspaceUtil.getFilePathFromWorkspacePath(
				WorkspaceUtil.getWorkingDataDirectory().toString());
		folderPath += "/" + folderName;
		new File(folderPath).mkdirs();
		filePathName = folderPath + "/" + fileName;
		// The device list is given when the file is created and again on every block write.
		this.hdfFileHandle = apdm_.apdm_create_file_hdf(filePathName, deviceInfos.cast(), numDevices);
		// The queue and sample counter are reset here, so a client that is closed and initialized
		// again starts its new file at sample 0.
		this.queue = new ArrayList<ArrayList<RecordRaw>>();
		this.sampleNumber = 0;
		this.fileOpen = true;
	}

	@Override
	public synchronized void pushRecords(ArrayList<RecordRaw> records)
	{
		this.queue.add(records);
	}

	@Override
	public synchronized void writeAnnotation(String text, long syncVal)
	{
		// -1 ties the annotation to no device, so the three-argument overload skips setDevice_id.
		writeAnnotation(text, syncVal, -1);
	}

	@Override
	public synchronized void writeAnnotation(String text, long syncVal, long opalId)
	{
		apdm_annotation_t annotation = new apdm_annotation_t();
		// 0.00256 = 1 / 390.625
		BigInteger thisAnnotationTime =
				new BigInteger(String.valueOf(Math.round(syncVal / 0.00256)));
		// The time is rounded after dividing, so a syncVal of 1000 gives 390625, which is passed
		// through a decimal String to build the BigInteger.
		annotation.setTime(thisAnnotationTime);
		annotation.setText(text);
		if (opalId >= 0)
		{
			annotation.setDevice_id(opalId);
		}
		// The annotation is queued even while the file is closed, so it is kept for a later flush.
		annotationQueue.add(annotation);
		if (!this.fileOpen)
		{
			Console.writeToDebugConsole("Could not write annotation to HDFRecordingClient because the file is not yet open: "
					+ "text = \"" + text + "\" syncVal = " + syncVal);
			return;
		}
		// Flushes the whole queue, including any annotations kept from before the file opened.
		flushAnnotationQueueToFile();

	}

	@Override
	public synchronized void writeOut(boolean flush)
	{
		if (!this.fileOpen)
		{
			Console.writeToDebugConsole("Could not write to the file because the file is not open");
			return;
		}
		int nRecordLists = this.queue.size();
		if (nRecordLists >= HDF_BUFFER_SIZE || flush)
		{
			// One slot per device per queued batch; with 2 devices and 32 batches, one write
			// stores 64 records.
			RecordArray recordArray = RecordArray_.__newInstance(this.numDevices * nRecordLists);
			for (int iDevice = 0; iDevice < this.numDevices; iDevice++)
			{
				for (int iRecordList = 0; iRecordList < nRecordLists; iRecordList++)
				{
					// The layout is device-major, so each device's records are contiguous in queue
					// order; with 3 batches, device 1 batch 2 goes to index 1*3+2=5.
					int index = iDevice * nRecordLists + iRecordList;
					RecordRaw recordRaw = this.queue.get(iRecordList).get(iDevice);
					recordArray.setitem(index, recordRaw.getRecord());
				}
			}
			apdm_.apdm_write_record_list_hdf(this.hdfFileHandle,
					this.deviceInfos.cast(), recordArray.cast(),
					(int) this.sampleNumber,
					this.numDevices, nRecordLists, this.storeRaw,
					this.storeSi, this.compress);
			// Advanced by the number of batches written, so the next block continues the sample
			// numbering.
			this.sampleNumber += nRecordLists;
			this.queue.clear();
		}
	}

	@Override
	public void writeStatuses(Map<String, Long> deviceStatuses, long syncValue)
	{
		for (Map.Entry<String, Long> deviceStatus : deviceStatuses.entrySet())
		{
			String caseId = deviceStatus.getKey();
			long status = deviceStatus.getValue();
			// Zero statuses are skipped; each non-zero status is written with the sync value
			// converted to a BigInteger.
			if (status != 0)
			{
				apdm_.apdm_hdf_write_data_status(this.hdfFileHandle, caseId, status,
						new BigInteger(String.valueOf(syncValue)));
			}
		}
	}

}
