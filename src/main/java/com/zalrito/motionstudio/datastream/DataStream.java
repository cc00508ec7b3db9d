/*
 * Runs one background thread that opens the device context, streams each record list to streaming
 * clients and, between a start tick and a stop tick, to recording clients as well. Only one
 * instance is live at a time: the constructor waits until the static currentDataStream slot is
 * cleared by the previous thread's run. After setup, run loops over processStream under the
 * control-flag monitor until it returns false. startRecording, stopRecording and close only set
 * flags and sync ticks under that monitor, and the next pass acts on them. Start and stop can also
 * come from external sync events, and matching output GPIO levels or pulses are sent to the access
 * points.
 */
package com.zalrito.motionstudio.datastream;

import static com.zalrito.motionstudio.properties.AccessPointPropertyManager.SYNC_ACTIVE_OPTIONS;
import static com.zalrito.motionstudio.properties.AccessPointPropertyManager.SYNC_INPUT_TRIGGER_OPTIONS;
import static com.zalrito.motionstudio.properties.AccessPointPropertyManager.SYNC_OUTPUT_TRIGGER_OPTIONS;
import static com.zalrito.motionstudio.properties.AccessPointPropertyManager.SYNC_SHAPE_OPTIONS;

import cc.alcina.framework.common.client.util.Ax;
import cc.alcina.framework.common.client.util.LooseContext;

import com.zalrito.APDMAPMissingException;
import com.zalrito.APDMAPOpenException;
import com.zalrito.APDMDeviceResponseException;
import com.zalrito.APDMException;
import com.zalrito.APDMNoMoreDataException;
import com.zalrito.APDMUnableToSyncException;
import com.zalrito.APDMUnexpectedSensorException;
import com.zalrito.Context;
import com.zalrito.RecordRaw;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.device.proxy.ApdmHardwareProxy;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.Context_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.swig.DeviceInfoArray_;
import com.zalrito.motionstudio.events.record.RecordBufferProgressEvent;
import com.zalrito.motionstudio.events.record.RecordEvent;
import com.zalrito.motionstudio.events.record.RecordEvent.RecordEventType;
import com.zalrito.motionstudio.events.record.RecordEventDispatcher;
import com.zalrito.motionstudio.events.record.RecordEventListener;
import com.zalrito.motionstudio.events.record.RecordMessageEvent;
import com.zalrito.motionstudio.events.record.RecordProgressEvent;
import com.zalrito.motionstudio.events.record.RecordStatusEvent;
import com.zalrito.motionstudio.events.record.RecordSyncEvent;
import com.zalrito.motionstudio.exception.ExternalSynchronizationException;
import com.zalrito.motionstudio.models.AccessPointConfiguration;
import com.zalrito.motionstudio.models.DataIntegrityStatus;
import com.zalrito.motionstudio.models.SystemConfig;
import com.zalrito.motionstudio.properties.AccessPointPropertyManager;
import com.zalrito.motionstudio.properties.PropertyManager;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.swig.APDM_Status;
import com.zalrito.swig.DeviceInfoArray;
import com.zalrito.swig.apdm_button_data_t;
import com.zalrito.swig.apdm_data_integrity_bitfield_t;
import com.zalrito.swig.apdm_device_info_t;
import com.zalrito.swig.apdm_external_sync_data_t;
import com.zalrito.swig.apdm_record_t;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

import org.eclipse.core.runtime.IStatus;

/**
 * Each construction names the thread from an increasing counter and takes over the single static
 * slot; all sync values handled here are ticks, converted to milliseconds by dividing by 2.56.
 */
public class DataStream extends Thread {

	/**
	 * Pushed under the proxy's CONTEXT_SEQUENCE key for the length of startRecording,
	 * stopRecording and writeAnnotation, and popped again in their finally blocks.
	 */
	public static final String RECORDING_EVENT_SEQUENCE = "RECORDING_EVENT_SEQUENCE";

	static final long msInHour = 60 * 60 * 1000;
	static final long msInMinute = 60 * 1000;

	/**
	 * Event ids differ by hardware generation: run copies either the V1 or the V2 set into
	 * syncTriggerEventId, upEdgeEventId and downEdgeEventId, which the sync checks compare with an
	 * event's data_type and data.
	 */
	static final int SYNC_TRIGGER_EVENT_V1 = 1;
	static final int SYNC_TRIGGER_EVENT_V2 = 3;
	static final int SYNC_UP_EDGE_EVENT_V1 = 0;
	static final int SYNC_UP_EDGE_EVENT_V2 = 1;
	static final int SYNC_DOWN_EDGE_EVENT_V1 = 1;
	static final int SYNC_DOWN_EDGE_EVENT_V2 = 0;
	static final int SYNC_INPUT_EVENT_V2 = 0;
	static final int SYNC_OUTPUT_EVENT_V2 = 1;
	/**
	 * Null means no stream holds the slot; run sets it back to null as its very last step, which
	 * is what a waiting constructor polls for.
	 */
	static volatile DataStream currentDataStream = null;

	/**
	 * Only used to build thread names.
	 */
	static int threadNumber = 0;

	/**
	 * Reads the static into a local first, so the slot being cleared between the null check and
	 * the use cannot break the call; the loop ends on a later pass that finds no stop request
	 * pending.
	 */
	public static void close() {
		DataStream methodLocalStream = currentDataStream;
		if (methodLocalStream != null) {
			synchronized (methodLocalStream.getDataStreamMonitor()) {
				methodLocalStream.endFlag = true;
			}
		}
	}

	/**
	 * True when no stream holds the slot, so a new DataStream can be constructed without waiting.
	 */
	public static boolean isReady() {
		if (currentDataStream == null) {
			return true;
		} else {
			return false;
		
		}
		
	}

	/**
	 * Shared between the stream loop and callers that change flags, but only while the proxy
	 * reports it is synchronized; see getDataStreamMonitor.
	 */
	private Object controlFlagsMonitor = new Object();

	//Flags
	private boolean startRequestedFlag = false;
	/**
	 * Raised by stopRecording0 or when a fixed duration runs out; processStream consumes it by
	 * sending the stop output and switching to buffering.
	 */
	private boolean stopRequestedFlag = false;
	/**
	 * Volatile because close and the constructor set it from other threads; processStream ends the
	 * loop when it sees it and no stop is pending that pass.
	 */
	private volatile boolean endFlag = false;
	
	/**
	 * When false, processStream sleeps 10 ms each pass instead of reading data; startPolling and
	 * stopPolling toggle it.
	 */
	private boolean pollForData = true;
	private Context context;
	private SystemConfig systemConfig;

	/**
	 * Counts record lists rather than individual samples; both counters are printed in the summary
	 * at the end of the stream.
	 */
	private long numSamplesStreamed = 0;
	private long numSamplesRecorded = 0;
	/**
	 * Failed extractions per device id; run replaces the map before streaming starts.
	 */
	private Map<Long, Integer> missedDataCounts = new HashMap<Long, Integer>();
	private ArrayList<DataStreamingClient> streamingClients = new ArrayList<DataStreamingClient>();
	private ArrayList<DataRecordingClient> recordingClients = new ArrayList<DataRecordingClient>();
	long[] deviceIDs;
	/**
	 * Both are in ticks, and 0 means not yet set; a zero start is the only state in which an
	 * external start event is accepted.
	 */
	long startRecordSyncVal = 0;
	long stopRecordSyncVal = 0;
	long startTime = 0;
	/**
	 * Sync tick of device 0's sample in the newest list; it drives latency, the recording window
	 * and buffering progress.
	 */
	long lastReceivedSyncVal = 0;
	long lastReceivedV2EpochTime = 0;
	/**
	 * Where buffering progress is measured from: the later of the start tick and the last received
	 * tick at the moment stop was requested.
	 */
	long firstBufferedSyncVal = 0;
	/**
	 * First and last ticks actually passed to recording clients; their difference gives the total
	 * record time reported at the end.
	 */
	long firstRecordedSyncVal = 0;
	long lastRecordedSyncVal = 0;
	/**
	 * Tick of the last annotated external trigger, used for debouncing.
	 */
	long lastAnnotationTime = 0;
	/**
	 * Milliseconds between the estimated now and the newest received sample.
	 */
	long latency = 0;
	boolean dataHasBeenReceived = false;
	RecordEventListener recordEventListener;
	long endNextRecord = 0;
	private DeviceInfoArray deviceInfos;
	long sampleNumber = 0;
	boolean dataFound = false;
	boolean fixedRecordDuration;
	/**
	 * Set once a stop has been processed; recording continues until data past stopRecordSyncVal
	 * arrives.
	 */
	boolean waitingForBufferedData = false;
	long recordMilliseconds = 0;
	/**
	 * Makes the start pass also write a start-trigger annotation to each recording client.
	 */
	boolean recordingWasInitiatedByExternalSync = false;
	/**
	 * Whether startRecording has run; this decides whether an external start event begins
	 * recording at once and whether stopRecording ends the whole stream.
	 */
	boolean startRecordHandlerCalled = false;
	/**
	 * Once set, both send methods return without touching any outputs.
	 */
	boolean syncBoxExceptionEncountered = false;
	long numDevices;
	DataIntegrityStatus dataIntegrityStatus = new DataIntegrityStatus();
	Map<String, Long> sampleDataIntegrity = new HashMap<String, Long>();
	boolean isV2 = false;
	int syncTriggerEventId;
	int upEdgeEventId;
	int downEdgeEventId;

	/**
	 * V2 only: after a start or stop output is sent, the matching input event on pin 1 is awaited,
	 * and the timestamps let processStream fail the stream if it does not arrive within
	 * reflectionTimeout.
	 */
	boolean waitingForSyncStartOutputTriggerReflection = false;
	boolean waitingForSyncStopOutputTriggerReflection = false;
	boolean handlingSyncStartOutputTriggerReflection = false;
	boolean handlingSyncStopOutputTriggerReflection = false;
	long startedWaitingForSyncStartOutputTriggerReflection = 0;
	long startedWaitingForSyncStopOutputTriggerReflection = 0;
	int reflectionTimeout;
	
	/**
	 * recordTime is measured by received data and elapsedTime by the estimated now, both in ms
	 * since startTime.
	 */
	long recordTime = 0;
	long elapsedTime = 0;
	/**
	 * One-shot guards, so each output is sent at most once per stream; initialization does not set
	 * the stop guard.
	 */
	boolean alreadyCalledExternalSyncStart = false;
	boolean alreadyCalledExternalSyncStop = false;
	double[] wirelessReliabilities;
	long wirelessReliabilitySamples =0;

	RecordEventDispatcher recordEventDispatcher;

	long numInitialOmittedLists = 0;
	long numInitialOmittedSamples = 0;
	/**
	 * One flag per device, true when the button status in the latest list is non-zero; passed
	 * along with progress events.
	 */
	boolean[] lastButtonStatuses;
	boolean recordingData = false;

	protected EventListenerList listenerList = new EventListenerList();

	private long lastApDebugInfoTime = 0;
	private long apDebugInfoInterval = 1000;
	
	final boolean debugTiming = false;
	final boolean debugLatency = false;
	final boolean debugWirelessReliability = false;
	
	File attemptedReadCSV = null;
	PrintWriter attemptedReadCSVWriter = null;
	File dataReadCSV = null;
	PrintWriter dataReadCSVWriter = null;
	File plotStartCSV = null;
	PrintWriter plotStartCSVWriter = null;
	File plotEndCSV = null;
	PrintWriter plotEndCSVWriter = null;
	File latencyCSV = null;	
	PrintWriter latencyCSVWriter = null;
	File wirelessReliabilityCSV = null;	
	PrintWriter wirelessReliabilityCSVWriter = null;
	
	/**
	 * Sample period in ticks and in microseconds, taken from the first device.
	 */
	int samplePeriod;
	int samplePeriodUS;
	/**
	 * Allowed deviation in microseconds between successive V2 sample times before a gap is
	 * reported.
	 */
	int samplePeriodUSVariabilityThreshold = 1;
	boolean sdEnabled;
	
	int recordStreamSize;
	
	/**
	 * Registers the listener, then claims the static slot. If another stream holds it, that stream
	 * is asked to end, and this constructor polls every 500 ms until its run clears the slot.
	 * Interrupts during the wait are swallowed, so construction blocks for as long as the previous
	 * thread takes to finish.
	 */
	public DataStream(int recordStreamSize,RecordEventListener recordEventListener,boolean dispatchToUI) {
		super();
		
		setName("Data Stream " + threadNumber);
		threadNumber++;
		recordEventDispatcher = new RecordEventDispatcher(dispatchToUI);
		if(recordEventListener != null){
			recordEventDispatcher.addRecordEventListener(recordEventListener);
		}
		this.recordEventListener = recordEventListener;
		this.recordStreamSize = recordStreamSize;
		
		if (currentDataStream != null) {
			runSynchronized(() -> currentDataStream.endFlag = true);
			while (currentDataStream != null) {
				try {
					Console.writeToDebugConsole("Waiting for DataStream to become available. Previous session still in use.");
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}
		currentDataStream = this;

	}	
	
	/**
	 * While the proxy is synchronized, returns the shared monitor, so flag changes and
	 * processStream passes exclude each other; otherwise every call returns a new object, and
	 * blocks that lock on it never wait for one another.
	 */
	private Object getDataStreamMonitor() {
		if (ApdmHardwareProxy.isSynchronized()) {
			return controlFlagsMonitor;
		} else {
			return new Object();
		}
	}
	
	/**
	 * Rebuilds the shared ExternalSyncConfig from the stored per-AP properties, one entry per
	 * configured AP in index order. It then drives every output to its idle level. It must run
	 * before any sync check, because the sync checks and the send methods all read systemConfig.
	 */
	private void initializeExternalSynchronization() throws APDMException {
		long numAPs = context.getNumberOfConfiguredAPs();
		systemConfig = SystemConfig.getByName("ExternalSyncConfig");
		systemConfig.clear();
		for (int i = 0; i < numAPs; i++) {
			long moduleId = context.getAPIdByIndex(i);
			AccessPointConfiguration apConfiguration = new AccessPointConfiguration();
			apConfiguration.setSyncInputShape(AccessPointPropertyManager.getPropertyValue(String.valueOf(moduleId),
					AccessPointPropertyManager.SYNC_INPUT_SHAPE));
			apConfiguration.setSyncInputTrigger(AccessPointPropertyManager.getPropertyValue(String.valueOf(moduleId),
					AccessPointPropertyManager.SYNC_INPUT_TRIGGER));
			apConfiguration.setSyncInputActive(AccessPointPropertyManager.getPropertyValue(String.valueOf(moduleId),
					AccessPointPropertyManager.SYNC_INPUT_ACTIVE));
			apConfiguration.setSyncOutputShape(AccessPointPropertyManager.getPropertyValue(String.valueOf(moduleId),
					AccessPointPropertyManager.SYNC_OUTPUT_SHAPE));
			apConfiguration.setSyncOutputTrigger(AccessPointPropertyManager.getPropertyValue(String.valueOf(moduleId),
					AccessPointPropertyManager.SYNC_OUTPUT_TRIGGER));
			apConfiguration.setSyncOutputActive(AccessPointPropertyManager.getPropertyValue(String.valueOf(moduleId),
					AccessPointPropertyManager.SYNC_OUTPUT_ACTIVE));
			
			systemConfig.addAP(moduleId, "", apConfiguration);


		}
		
		// Passing true leaves the one-shot stop guard unset and skips pulses, so a real stop can
		// still be sent later.
		boolean initializing = true;
		sendStopSynchronizationEvent(initializing);

	}

	/**
	 * True when at least one AP has an output shape other than the first option and an output
	 * trigger other than the third option; this is exactly the set of APs that
	 * sendStartSynchronizationEvent drives.
	 */
	private synchronized boolean isConfiguredForExternalStartTrigger(){
		if(systemConfig == null){
			return false;
		}		
		long numAPs = systemConfig.getNumberOfAccessPoints();

		for (int i = 0; i < numAPs; i++) {
			AccessPointConfiguration apConfiguration = systemConfig.getAccessPointConfigurationList().get(i);
			if (!apConfiguration.getSyncOutputShape().equals(SYNC_SHAPE_OPTIONS[0])
					&& !apConfiguration.getSyncOutputTrigger().equals(SYNC_OUTPUT_TRIGGER_OPTIONS[2])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same test as the start check but excluding output trigger option index 1, mirroring the skip
	 * in sendStopSynchronizationEvent when it is not initializing.
	 */
	private synchronized boolean isConfiguredForExternalStopTrigger(){
		if(systemConfig == null){
			return false;
		}		
		
		long numAPs = systemConfig.getNumberOfAccessPoints();

		for (int i = 0; i < numAPs; i++) {
			AccessPointConfiguration apConfiguration = systemConfig.getAccessPointConfigurationList().get(i);
			if (!apConfiguration.getSyncOutputShape().equals(SYNC_SHAPE_OPTIONS[0])
					&& !apConfiguration.getSyncOutputTrigger().equals(SYNC_OUTPUT_TRIGGER_OPTIONS[1])) {
				return true;
			}
		}

		return false;
	}

	public boolean isCurrentlyRecording() {
		return recordingData;
	}

	/**
	 * On V2, a pin 1 event counts only as the reflection of this stream's own start output.
	 * Otherwise only trigger-type events count, and only from an AP whose input shape is not the
	 * first option and whose input trigger is neither index 2 nor index 3. A down edge starts when
	 * the active option is index 0; any other edge starts when it is index 1. Every accepted event
	 * goes through the wiggle-room check and may throw.
	 */
	private boolean isStartEvent(apdm_external_sync_data_t syncData) throws ExternalSynchronizationException {
		if (syncData == null) {
			return false;
		}

		if (isV2 && syncData.getV2_pin() == 1l) {
			// On V2, events on pin 1 are only accepted as the reflection of our own start output trigger
			if (waitingForSyncStartOutputTriggerReflection) {
				waitingForSyncStartOutputTriggerReflection = false;
				handlingSyncStartOutputTriggerReflection = true;
				Console.writeToLogConsole("Sync start output reflection received in "
						+ (Context_.currentTime() - startedWaitingForSyncStartOutputTriggerReflection) + " ms");
				logSyncEventWiggleRoom(syncData);
				return true;
			} else {
				return false;
			}
		}
		
		

		long apModuleId = syncData.getAp_id();
		AccessPointConfiguration apConfiguration = systemConfig.getAPConfigurationFromAPModuleId(apModuleId);

		short dataType = syncData.getData_type();
		short data = syncData.getData();

		if (dataType == syncTriggerEventId) {
			if (apConfiguration.getSyncInputShape().equals(SYNC_SHAPE_OPTIONS[0])) {
				return false;
			}
			if (apConfiguration.getSyncInputTrigger().equals(SYNC_INPUT_TRIGGER_OPTIONS[2])
					|| apConfiguration.getSyncInputTrigger().equals(SYNC_INPUT_TRIGGER_OPTIONS[3])) {
				return false;
			}
			if (data == downEdgeEventId) {
				if (apConfiguration.getSyncInputActive().equals(SYNC_ACTIVE_OPTIONS[0])) {
					logSyncEventWiggleRoom(syncData);
					return true;
				}
			} else {
				if (apConfiguration.getSyncInputActive().equals(SYNC_ACTIVE_OPTIONS[1])) {
					logSyncEventWiggleRoom(syncData);
					return true;
				}
			}
			
		}
		return false;
	}
	
	/**
	 * Same pin 1 reflection handling as the start check; trigger options index 1 and 3 are
	 * excluded. The shape then decides the edge: with shape index 1 the edge opposite to the start
	 * edge stops, and with shape index 2 the same edge as start stops. For example, active index 0
	 * with shape index 2 starts and stops on down edges. Shapes past index 2 never stop.
	 */
	private boolean isStopEvent(apdm_external_sync_data_t syncData) throws ExternalSynchronizationException {
		if (syncData == null) {
			return false;
		}
		
		if (isV2 && syncData.getV2_pin() == 1l) {
			// On V2, events on pin 1 are only accepted as the reflection of our own stop output trigger
			if (waitingForSyncStopOutputTriggerReflection) {
				waitingForSyncStopOutputTriggerReflection = false;
				handlingSyncStopOutputTriggerReflection = true;
				Console.writeToLogConsole("Sync stop output trigger reflection received in "
						+ (Context_.currentTime() - startedWaitingForSyncStopOutputTriggerReflection) + " ms");
				logSyncEventWiggleRoom(syncData);
				return true;
			} else {
				return false;
			}
		}

		long apModuleId = syncData.getAp_id();
		AccessPointConfiguration apConfiguration = systemConfig.getAPConfigurationFromAPModuleId(apModuleId);

		short dataType = syncData.getData_type();
		short data = syncData.getData();


		if (dataType == syncTriggerEventId) {
			if (apConfiguration.getSyncInputShape().equals(SYNC_SHAPE_OPTIONS[0])) {
				return false;
			}
			if (apConfiguration.getSyncInputTrigger().equals(SYNC_INPUT_TRIGGER_OPTIONS[1])
					|| apConfiguration.getSyncInputTrigger().equals(SYNC_INPUT_TRIGGER_OPTIONS[3])) {
				return false;
			}

			if (data == downEdgeEventId) {
				if (apConfiguration.getSyncInputShape().equals(SYNC_SHAPE_OPTIONS[1])
						&& apConfiguration.getSyncInputActive().equals(SYNC_ACTIVE_OPTIONS[1])) {
					logSyncEventWiggleRoom(syncData);
					return true;
				} else if (apConfiguration.getSyncInputShape().equals(SYNC_SHAPE_OPTIONS[2])
						&& apConfiguration.getSyncInputActive().equals(SYNC_ACTIVE_OPTIONS[0])) {
					logSyncEventWiggleRoom(syncData);
					return true;
				}

			} else {
				if (apConfiguration.getSyncInputShape().equals(SYNC_SHAPE_OPTIONS[1])
						&& apConfiguration.getSyncInputActive().equals(SYNC_ACTIVE_OPTIONS[0])) {
					logSyncEventWiggleRoom(syncData);
					return true;
				} else if (apConfiguration.getSyncInputShape().equals(SYNC_SHAPE_OPTIONS[2])
						&& apConfiguration.getSyncInputActive().equals(SYNC_ACTIVE_OPTIONS[1])) {
					logSyncEventWiggleRoom(syncData);
					return true;
				}
			}


		}

		return false;
	}

	/**
	 * Writes an annotation to every recording client, but only while recording and only for
	 * trigger-type events that were not used as a start or stop. An event no more than 100 ticks
	 * after the last annotated one is dropped: with the last at 10000, 10100 is dropped and 10101
	 * is written.
	 */
	void logExternalSyncEvent(apdm_external_sync_data_t syncData) {
		if (!recordingData) {
			return;
		}
		if (syncData == null) {
			return;
		}
		short dataType = syncData.getData_type();
		short data = syncData.getData();
		if (dataType == syncTriggerEventId) {
			long externalSyncVal = syncData.getSync_value().longValue();
			if (externalSyncVal <= lastAnnotationTime + 100) {
				Console.writeToLogConsole("Debounce"); // Hide this from the
														// user
				return;
			}
			lastAnnotationTime = externalSyncVal;
			String externalTriggerString;
			if (data == downEdgeEventId) {
				externalTriggerString = "Received external trigger +V->0V edge";
			} else {
				externalTriggerString = "Received external trigger 0V->+V edge";
			}
			for (DataRecordingClient client : recordingClients) {
				client.writeAnnotation(externalTriggerString, externalSyncVal);
			}

		}

	}

	/**
	 * Delta is the event tick minus the newest streamed tick. A negative value means the event
	 * lies before data that was already streamed, and the exception that follows ends run with a
	 * SYNC_BOX_FAILURE event.
	 */
	private void logSyncEventWiggleRoom(apdm_external_sync_data_t syncData) throws ExternalSynchronizationException {

		long delta = syncData.getSync_value().longValue() - lastReceivedSyncVal;
		Console.writeToDebugConsole("Sync event wiggle room: " + (syncData.getSync_value().longValue() - lastReceivedSyncVal));
		if (delta < 0) {
			throw new ExternalSynchronizationException("Synchronization event received too late for streaming data");
		}
	}

	/**
	 * Per-pass snapshots; nowSyncVal is only refreshed while a fixed-duration recording is
	 * running.
	 */
	private long nowMS;
	private long nowSyncVal;
	
	/**
	 * Runs one pass and returns false to end the stream. The order is: fixed-duration stop check,
	 * one external sync event, reflection timeouts, one button event, then either a pending stop
	 * or the end flag and a pending start. After that come progress events, at most every 100 ms,
	 * and at most one record list read and handed out. Read failures dispatch an event and return
	 * false instead of throwing.
	 */
	private boolean processStream() throws APDMException, ExternalSynchronizationException, InterruptedException {

		nowMS = Context_.currentTime();

		// Stops as soon as the estimated now passes the planned stop tick, without waiting for
		// data to reach it; the buffering progress baseline is set the same way as for a manual
		// stop.
		if (recordingData && fixedRecordDuration && !waitingForBufferedData && (startRecordSyncVal > 0)) {
			nowSyncVal = context.estimateNowSyncValue().longValue();
			if (nowSyncVal > stopRecordSyncVal) {
				stopRequestedFlag = true;
				if (lastReceivedSyncVal < startRecordSyncVal) {
					firstBufferedSyncVal = startRecordSyncVal;
				} else {
					firstBufferedSyncVal = lastReceivedSyncVal;
				}
			}

		}

		apdm_external_sync_data_t syncData = context.getSynchronizationEvent();

		// Checked on every pass, even when no event arrived, so a missing reflection ends the
		// stream reflectionTimeout ms after the output was sent.
		if (waitingForSyncStartOutputTriggerReflection
				&& ((nowMS - startedWaitingForSyncStartOutputTriggerReflection) > reflectionTimeout)) {
			String message = "External synchronization start record reflection not received in the specified timeout: "
					+ reflectionTimeout + "ms. Make sure your SyncBox is set to \"Normal\" mode instead of \"Manual\" mode";
			LoggingUtil.logError(message);
			throw new ExternalSynchronizationException(message);
		}
		if (waitingForSyncStopOutputTriggerReflection
				&& ((nowMS - startedWaitingForSyncStopOutputTriggerReflection) > reflectionTimeout)) {
			String message = "External synchronization stop record reflection not received in the specified timeout: "
					+ reflectionTimeout + "ms. Make sure your SyncBox is set to \"Normal\" mode instead of \"Manual\" mode";
			LoggingUtil.logError(message);
			throw new ExternalSynchronizationException(message);
		}

		if (syncData != null) {
			long externalSyncVal = syncData.getSync_value().longValue();
			// Once a start tick exists, every later event is treated as a stop candidate instead.
			if (startRecordSyncVal == 0) {
				if (this.isStartEvent(syncData)) {
					stopPolling(); // Prevent recordings from stacking up to
									// quickly
					this.sendStartSynchronizationEvent();
					startRecordSyncVal = externalSyncVal;
					startClockTime = Context_.currentTime();
					// Can estimate the stop sync value without missing data
					if (fixedRecordDuration) {
						// For example, 10000 ms gives a stop 25600 ticks after the start.
						stopRecordSyncVal = startRecordSyncVal + (long) (recordMilliseconds * 2.56);
					}
					// Before startRecording has run, listeners are only notified; startRecording0
					// does not overwrite a non-zero startRecordSyncVal, so this external tick is
					// kept. After it has run, the start request is raised here directly and
					// polling resumes.
					if (!startRecordHandlerCalled) {
						recordEventDispatcher.dispatchRecordEvent(new RecordSyncEvent(this,
								RecordEventType.EXTERNAL_SYNC_EVENT_START));
					} else {
						startRequestedFlag = true;
						startPolling();
					}
					recordEventDispatcher.dispatchRecordEvent(
							new RecordMessageEvent(this, "External sync event detected. Starting recording."));
					recordingWasInitiatedByExternalSync = true;
				}
			} else {
				// A stop candidate must come more than 2560 ticks (1000 ms) after the start;
				// earlier events, and later events that do not qualify as a stop, are only logged
				// as annotations.
				if ((externalSyncVal - startRecordSyncVal) > 2560) {
					if (this.isStopEvent(syncData)) {
						recordEventDispatcher.dispatchRecordEvent(
								new RecordMessageEvent(this, "External sync event detected. Stopping recording."));
						// No stop request is raised here: recording ends when a list arrives whose
						// tick is beyond this value, through the end check after records are read.
						stopRecordSyncVal = externalSyncVal;

						for (DataRecordingClient client : recordingClients) {
							client.writeAnnotation("Received external trigger stop event", stopRecordSyncVal);
						}
						// Skipped when a stop output was already sent, so listeners are not told
						// twice.
						if (!alreadyCalledExternalSyncStop) {
							recordEventDispatcher.dispatchRecordEvent(
									new RecordSyncEvent(this, RecordEventType.EXTERNAL_SYNC_EVENT_STOP));
						}

					} else {
						this.logExternalSyncEvent(syncData);
					}
				} else {
					this.logExternalSyncEvent(syncData);
				}
			}

		}
		
		// Button events are annotated with their own sync tick and device id, whether or not
		// recording is active.
		apdm_button_data_t buttonData = context.getButtonEvent();
		if (buttonData != null) {
			for (DataRecordingClient client : recordingClients) {
				client.writeAnnotation(buttonData.getDevice_button_data().getEvent_string(), buttonData.getSync_val64().longValue(),
						buttonData.getDevice_button_data().getDevice_id());
			}
		}

		// Sends the stop output and switches to buffering, which runs until received data passes
		// stopRecordSyncVal, because received samples trail the estimated now by the latency.
		if (stopRequestedFlag) {
			sendStopSynchronizationEvent();
			stopRequestedFlag = false;

			waitingForBufferedData = true;
			// Returning false ends the run loop, so a stop that arrives before recording began
			// closes the stream.
			if (!recordingData) {
				// Special case when we are waiting for data but is has not been
				// received yet
				return false;
			}
			// A manual stop without a fixed duration ends at the estimated now.
			if (stopRecordSyncVal == 0) {
				stopRecordSyncVal = context.estimateNowSyncValue().longValue();
			}

			if (lastReceivedSyncVal < startRecordSyncVal) {
				firstBufferedSyncVal = startRecordSyncVal;
			} else {
				firstBufferedSyncVal = lastReceivedSyncVal;
			}
			Console.writeToDebugConsole("Stop sync value: " + stopRecordSyncVal);
			Console.writeToDebugConsole("Stop time: " + (long) (stopRecordSyncVal / 2.56));

			recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.START_BUFFERING));

		} else {

			// Reached only when no stop request is pending this pass; dropped samples are counted
			// from the baseline taken at start.
			if (endFlag) {

				String msg = new String();
				msg = msg + "\n";
				msg = msg + " \u2022 Streamed " + numSamplesStreamed + " samples\n";
				msg = msg + " \u2022 Recorded " + numSamplesRecorded + " samples\n";
				long droppedSamples = context.getTotalNumOmittedSamples() - numInitialOmittedSamples;
				msg = msg + " \u2022 Dropped samples = " + droppedSamples + "\n";
				Set<Long> keyset = missedDataCounts.keySet();
				for (Long deviceId : keyset) {
					int missedCount = missedDataCounts.get(deviceId);
					if (missedCount > 0) {
						msg = msg + "Missed " + missedCount + " samples from sensor " + deviceId + "\n";
					}
				}
				Console.writeToLogConsole(msg);
				return false;
			}

			// Recording actually begins here on the stream thread, so client initialization and
			// the switch to recordingData happen under the monitor in the same pass.
			if (startRequestedFlag) {
				startRequestedFlag = false;
				this.sendStartSynchronizationEvent();
				recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.START_RECORDING));
				if (fixedRecordDuration) {
					stopRecordSyncVal = startRecordSyncVal + (long) (recordMilliseconds * 2.56);
				}
				// If the stream trails by more than 10000 ms, the start tick also becomes the
				// context's minimum sync value.
				long syncStartDelayThreshold = 10000;
				if (latency > syncStartDelayThreshold) {
					this.context.setMinimumSyncValue(startRecordSyncVal);
				}
				// Baselines for the omitted counts, so the dropped figures reported from here on
				// exclude losses before start.
				numInitialOmittedLists = context.getNumOmittedSampleLists();
				numInitialOmittedSamples = context.getTotalNumOmittedSamples();

				for (DataRecordingClient client : recordingClients) {
					client.initClient((int) numDevices, deviceInfos);
				}
				if (this.recordingWasInitiatedByExternalSync) {
					for (DataRecordingClient client : recordingClients) {
						client.writeAnnotation("Received external trigger start event", startRecordSyncVal);
					}
				}
				// Start in ms; for example, start tick 256000 gives 100000.
				startTime = (long) (startRecordSyncVal / 2.56);
				recordingData = true;
				Console.writeToDebugConsole("Start sync value: " + startRecordSyncVal);
				Console.writeToDebugConsole("Start time: " + startTime);
			}
		}
		// Progress is throttled to one event per 100 ms of wall time; latency is the estimated now
		// minus the last received tick, both converted to ms.
		if (nowMS - lastTimerUpdate > 100) {
			lastTimerUpdate = nowMS;
			if (lastReceivedSyncVal > 0) {
				latency = (long) (context.estimateNowSyncValue().longValue() / 2.56) - (long) (lastReceivedSyncVal / 2.56);
			}

			if (recordingData) {
				elapsedTime = (long) (context.estimateNowSyncValue().longValue() / 2.56) - startTime; 
				recordTime = ((long) (lastReceivedSyncVal / 2.56) - startTime);

				if (waitingForBufferedData) {
					// Share of the buffered span already received; for example, stop 30000, first
					// buffered 20000 and last received 25000 give 100 - 50 = 50. A last tick below
					// the baseline would give a negative value, which is clamped to 0.
					long progress = 100 - (long) (((double) stopRecordSyncVal - (double) lastReceivedSyncVal)
							/ ((double) stopRecordSyncVal - (double) firstBufferedSyncVal) * 100);
					if (progress < 0) {
						progress = 0;
					}
					recordEventDispatcher.dispatchRecordEvent(new RecordBufferProgressEvent(this, progress, latency));
				} else {
					// Negative until the first sample at or after the start tick has arrived.
					if (recordTime < 0) {
						recordTime = 0;
					}
					recordEventDispatcher.dispatchRecordEvent(new RecordProgressEvent(this, elapsedTime, recordTime,
							latency, context.getTotalNumOmittedSamples() - numInitialOmittedSamples,
							lastButtonStatuses));
				}
			} else {
				recordEventDispatcher.dispatchRecordEvent(new RecordProgressEvent(this, latency,
						context.getTotalNumOmittedSamples() - numInitialOmittedSamples, lastButtonStatuses));
			}
		}

		if (pollForData) {
			try {
				// Loads the next list into the context; the samples are pulled per device below
				// with extractDataByDeviceId.
				context.getNextAccessPointRecordList();
				dataFound = true;
			} catch (APDMNoMoreDataException e) {
				dataFound = false;
	
				// Need to sleep here because we didn't read any data.
				// The read would have blocked, freeing up CPU burden. Since we
				// can't do that we just wait a bit before trying again.
				Thread.sleep(10);
			} catch (APDMAPMissingException ex) {
				LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio",
						"Error encountered reading data from access point. AP missing.", ex);
				recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.AP_READ_FAILURE));
				return false; // fatal error, we should stop recording
			} catch (APDMException ex) {
				if (ex.getCode() == APDM_Status.APDM_DATA_FROM_UNEXPECTED_MONITOR_ERROR.swigValue()) {
					LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "Unknown Opal encountered.", ex);
					recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.UNEXPECTED_OPAL));
				} else {
					LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio",
							"Unknown error encountered reading data from access point.", ex);
					recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.FAILURE));
				}
				return false; // fatal error
			}
		} else {
			// Polling is paused, so no list is read; the 10 ms sleep stops the loop from spinning
			// until flags change.
			dataFound = false;
			Thread.sleep(10);
		}

		if (dataFound) {
			// READY_TO_RECORD is dispatched once, with the first list that arrives.
			if (!dataHasBeenReceived) {
				dataHasBeenReceived = true;
				recordEventDispatcher
						.dispatchRecordEvent(new RecordStatusEvent(this, RecordEventType.READY_TO_RECORD, deviceInfos));
			}
			// A new array for each list, so an array already passed in a progress event is not
			// modified afterwards.
			lastButtonStatuses = new boolean[(int) numDevices];
			ArrayList<RecordRaw> recordList = new ArrayList<RecordRaw>();
			sampleDataIntegrity.clear();
			for (int iDevice = 0; iDevice < numDevices; iDevice++) {
				long deviceId = context.getDeviceIdByIndex(iDevice);
				String caseId = deviceInfos.getitem(iDevice).getCase_id();
				RecordRaw rr = null;
				try {
					rr = context.extractDataByDeviceId(deviceId);
				} catch (Exception e) {
					if (!missedDataCounts.containsKey(deviceId)) {
						missedDataCounts.put(deviceId, 0);
					}
					missedDataCounts.put(deviceId, missedDataCounts.get(deviceId) + 1);
					recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(this, "INFO: missed data for device " + caseId));
				}
				if (rr != null) {
					apdm_record_t record = rr.getRecord();
					long newSyncVal = record.getSync_val64().longValue();
					long newV2EpochTime = 0;

					if (isV2) {
						newV2EpochTime = record.getV2_sync_val64_us().longValue();
					}

					short buttonStatus = record.getButton_status();
					lastButtonStatuses[iDevice] = buttonStatus == 0 ? false : true;

					long status = record.getData_status();
					// Each non-zero enum value is used as a bit position: value 3 tests mask 1 <<
					// 3 = 8. The raw status is kept per case id for the clients and the integrity
					// summary.
					if (status != 0) {
						for (apdm_data_integrity_bitfield_t statusField : apdm_data_integrity_bitfield_t.values()) {
							if (statusField.swigValue() == 0) {
								continue; // skip 'empty' flag
							}
							if ((status & (1 << statusField.swigValue())) != 0) {
								recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(this, "WARN: data integrity failure for device " + caseId
										+ ". " + statusField.name()));
							}
						}
						sampleDataIntegrity.put(caseId, status);
					}

					short numRetries = record.getNum_retrys();
					if (numRetries > 0) {
						recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(this, "Multiple retries for device " + caseId + ": " + numRetries));
					}

					// Only device 0 is checked for gaps and sets lastReceivedSyncVal; the other
					// devices are only checked for a matching tick. If device 0 failed to extract,
					// they are compared with the previous list's tick.
					if (iDevice == 0) {
						// Check for missing packets
						if (isV2) {
							// At 128 Hz samplePeriodUS is 7812, so a step of 7813 stays within the
							// 1 µs tolerance while 7815 is reported.
							if (lastReceivedV2EpochTime > 0
									&& newV2EpochTime != lastReceivedV2EpochTime + this.samplePeriodUS) {
								long difference = newV2EpochTime - lastReceivedV2EpochTime;

								if (Math.abs(difference - this.samplePeriodUS) > this.samplePeriodUSVariabilityThreshold) {
									recordEventDispatcher
											.dispatchRecordEvent(new RecordMessageEvent(this,
													"Found non-contiguous inter sample period."
															+ " Last sample time = " + lastReceivedV2EpochTime
															+ " next sample time = " + newV2EpochTime + " difference: "
															+ (newV2EpochTime - lastReceivedV2EpochTime) + " samplePeriod = "
															+ samplePeriodUS));
								}
							}
						} else {
							// V1 needs an exact step; at 128 Hz samplePeriod is 2560 / 128 = 20
							// ticks.
							if (lastReceivedSyncVal > 0 && newSyncVal != lastReceivedSyncVal + this.samplePeriod) {
								recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(this,
										"Found non-contiguous sync value." + " Last sync value = "
												+ lastReceivedSyncVal + " next sync value = " + newSyncVal
												+ " difference: " + (newSyncVal - lastReceivedSyncVal)
												+ " samplePeriod = " + samplePeriod));
							}
						}

						lastReceivedSyncVal = newSyncVal;
						if (isV2) {
							lastReceivedV2EpochTime = newV2EpochTime;
						}
					} else {
						if (newSyncVal != lastReceivedSyncVal) {
							recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(this,
									"Found non-homogenous sync value from a single record list."
											+ " First sync value = " + lastReceivedSyncVal
											+ " non-homogenous sync value = " + newSyncVal));
						}
					}

					recordList.add(rr);
				}
			}

			// Once data past the stop tick arrives, the end flag is set and the stop request
			// cleared, so the next pass takes the end branch; this list is still streamed but
			// falls outside the recording window.
			if (recordingData && stopRecordSyncVal > 0 && startRecordSyncVal > 0
					&& lastReceivedSyncVal > stopRecordSyncVal) {
				stopRequestedFlag = false;
				endFlag = true;
				this.sendStopSynchronizationEvent();
			}

			// Copy the sox values into the corresponding normal values
			this.tempHandleSoxData(recordList);

			// Stream the records even if they are outside of the record window
			if (numSamplesStreamed % 1 == 0) {
				for (DataStreamingClient client : streamingClients) {
					client.pushRecords(recordList);
				}
			}

			numSamplesStreamed += 1;

			if (recordingData) {
				// do the sample counting data wrap check first, because it's
				// easier to reason.
				if (lastReceivedSyncVal >= startRecordSyncVal) {
					// Records only lists whose tick lies in [start, stop], where a stop of 0 means
					// open-ended; with start 1000 and stop 2000, ticks 999 and 2001 are skipped
					// and 1000 and 2000 are recorded.
					if (stopRecordSyncVal == 0 || lastReceivedSyncVal <= stopRecordSyncVal) {
						// Set only once; zero marks nothing recorded yet.
						if (this.firstRecordedSyncVal == 0) {
							this.firstRecordedSyncVal = lastReceivedSyncVal;
						}
						this.lastRecordedSyncVal = lastReceivedSyncVal;
						for (DataRecordingClient client : recordingClients) {
							client.pushRecords(recordList);
							// Each list is written with false; the finally in run writes once more
							// with true before closing.
							client.writeOut(false);
							client.writeStatuses(sampleDataIntegrity, lastReceivedSyncVal);
						}
						dataIntegrityStatus.processStatuses(sampleDataIntegrity);
						numSamplesRecorded += 1;
					}
				}
			}
		}

		return true;

	}

	/**
	 * Recording and streaming clients are kept in registration order, and every pass iterates them
	 * on the stream thread.
	 */
	public void registerRecordingClient(DataRecordingClient client) {
		recordingClients.add(client);
	}

	public void registerStreamingClient(DataStreamingClient client) {
		streamingClients.add(client);
	}

	/**
	 * Clears both lists; clients removed here are not closed by the finally in run.
	 */
	public void removeAllClients() {
		streamingClients.clear();
		recordingClients.clear();
	}

	private long startClockTime;
	private long lastTimerUpdate = 0;
	private long startSyncRecordHeadListTime = 0;
	
	/**
	 * Picks the event ids for the hardware generation, opens the context, reports each device's
	 * info, takes the sample period from the first device, sets up external sync and aligns the
	 * record head, then loops. Each exception type maps to its own RecordEvent; the finally closes
	 * every recording client and the context, then frees the slot.
	 */
	@Override
	public void run() {
		lastTimerUpdate = 0;

		missedDataCounts = new HashMap<Long, Integer>();

		nowMS = Context_.currentTime();
		
		isV2 = Activator.getHardwareState().equals("V2");
		if(isV2){
			syncTriggerEventId = SYNC_TRIGGER_EVENT_V2;
			upEdgeEventId = SYNC_UP_EDGE_EVENT_V2;
			downEdgeEventId = SYNC_DOWN_EDGE_EVENT_V2;
		} else {
			syncTriggerEventId = SYNC_TRIGGER_EVENT_V1;
			upEdgeEventId = SYNC_UP_EDGE_EVENT_V1;
			downEdgeEventId = SYNC_DOWN_EDGE_EVENT_V1;
		}
		// Reflection timeout in milliseconds, compared with wall-clock differences in
		// processStream.
		reflectionTimeout = PropertyManager.getInstance().getIntegerPropertyValue("sync_reflection_timeout");
		context = Context_.getInstance();

		try {
			recordEventDispatcher
			.dispatchRecordEvent(new RecordMessageEvent(this, "Starting data stream thread..." + Context_.currentTime()));
			recordEventDispatcher
			.dispatchRecordEvent(new RecordEvent("Preparing data stream", RecordEventType.DATA_STREAM_PREPARING));
			context.open();
			numDevices = context.getNumberOfConfiguredDevices();
			deviceIDs = new long[(int) numDevices];
			deviceInfos = DeviceInfoArray_.__newInstance((int) numDevices);

			Integer samplingFrequency = null;
			lastButtonStatuses = new boolean[(int) numDevices];
			for (int iDevice = 0; iDevice < numDevices; iDevice++) {
				lastButtonStatuses[iDevice] = false;
				long deviceId = context.getDeviceIdByIndex(iDevice);
				deviceIDs[iDevice] = deviceId;
				apdm_device_info_t deviceInfo = context.getDeviceInfo(deviceIDs[iDevice]);
				deviceInfos.setitem(iDevice, deviceInfo); 
				

				recordEventDispatcher
						.dispatchRecordEvent(new RecordMessageEvent(this, "Device ID: " + deviceInfos.getitem(iDevice).getDevice_id()));
				recordEventDispatcher
						.dispatchRecordEvent(new RecordMessageEvent(this, "Case ID: " + deviceInfos.getitem(iDevice).getCase_id()));
				recordEventDispatcher
						.dispatchRecordEvent(new RecordMessageEvent(this, "Hardware ID: " + deviceInfos.getitem(iDevice).getHardware_id()));
				recordEventDispatcher
						.dispatchRecordEvent(new RecordMessageEvent(this, "Device Label: " + deviceInfos.getitem(iDevice).getDevice_label()));
				recordEventDispatcher.dispatchRecordEvent(
						new RecordMessageEvent(this, "Version String 1: " + deviceInfos.getitem(iDevice).getFirmware_version_string1()));
				recordEventDispatcher.dispatchRecordEvent(
						new RecordMessageEvent(this, "Version String 2: " + deviceInfos.getitem(iDevice).getFirmware_version_string2()));
				recordEventDispatcher.dispatchRecordEvent(
						new RecordMessageEvent(this, "Version String 3: " + deviceInfos.getitem(iDevice).getFirmware_version_string3()));
				recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(this,
						"Calibration version number: " + deviceInfos.getitem(iDevice).getCalibration_version_number()));
				recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(this,
						"Accelerometer enabled: " + deviceInfos.getitem(iDevice).getAccelerometer_enabled_flag()));
				recordEventDispatcher.dispatchRecordEvent(
						new RecordMessageEvent(this, "Gyro enabled: " + deviceInfos.getitem(iDevice).getGyroscope_enabled_flag()));
				recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(this,
						"Magnetometer enabled: " + deviceInfos.getitem(iDevice).getMagnetometer_enabled_flag()));
				recordEventDispatcher.dispatchRecordEvent(new RecordMessageEvent(this,
						"Accelerometer full scale: " + deviceInfos.getitem(iDevice).getAccelerometer_full_scale_flag()));
				recordEventDispatcher
						.dispatchRecordEvent(new RecordMessageEvent(this, "Sample rate: " + deviceInfos.getitem(iDevice).getSample_rate()));
				recordEventDispatcher
						.dispatchRecordEvent(new RecordMessageEvent(this, "SD card enabled: " + deviceInfos.getitem(iDevice).getSd_card_enabled_flag()));
				recordEventDispatcher
						.dispatchRecordEvent(new RecordMessageEvent(this, "Timezone Offset: " + deviceInfos.getitem(iDevice).getTimezone()));

				// Both periods come from the first device and are truncated: 128 Hz gives 20 ticks
				// and 7812 µs. Later devices are only checked with an assert, which runs only when
				// assertions are enabled.
				if (samplingFrequency == null) {
					samplingFrequency = deviceInfos.getitem(iDevice).getSample_rate();
					samplePeriod = (int) (2560.0F / deviceInfos.getitem(0).getSample_rate());
					samplePeriodUS = (int) (1000000.0F / deviceInfos.getitem(0).getSample_rate());
					sdEnabled = deviceInfos.getitem(iDevice).getSd_card_enabled_flag();
				} else {
					assert samplingFrequency == deviceInfos.getitem(iDevice).getSample_rate();
				}
				
			}
			// External sync is set up only after the devices are known; the end flag check lets a
			// close during setup finish before any streaming.
			this.initializeExternalSynchronization();
			wirelessReliabilities = new double[(int) numDevices];
			if (endFlag) {
				return;
			}
			
			long startStreamingSyncVal = context.estimateNowSyncValue().longValue();
			context.setMinimumSyncValue(startStreamingSyncVal); 			
			
			recordEventDispatcher
			.dispatchRecordEvent(new RecordMessageEvent(this, "Syncing record head list..."));
			
			// The record head sync is timed with wall-clock calls around it and the duration is
			// reported to listeners.
			startSyncRecordHeadListTime = Context_.currentTime();
			context.syncRecordHeadList();
			long stopSyncRecordHeadListTime = Context_.currentTime();

			recordEventDispatcher
			.dispatchRecordEvent(new RecordMessageEvent(this, "Done syncing record head list... it took " + 
					(stopSyncRecordHeadListTime - startSyncRecordHeadListTime) + "ms"));
			
			// Sync events queued before this point are purged, so processStream never sees them.
			this.context.purgeSynchronizationEvents();

			Thread.sleep(350);

			
			while (true) {
			
				// Each pass, like every runSynchronized call, cues the proxy before taking the
				// monitor.
				ApdmHardwareProxy.cueNextPacket();
				synchronized (this.getDataStreamMonitor()) {
					if (!processStream()) {
						break;
					}
				}
			}

		} catch (ExternalSynchronizationException ex) {
			// Marking the failure makes any later start or stop send return without driving
			// outputs; the device response error below does the same.
			syncBoxExceptionEncountered = true;
			this.recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.SYNC_BOX_FAILURE));
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", ex);
		} catch (APDMUnableToSyncException ex) {
			this.recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.CANNNOT_SYNC_RECORD_HEAD));
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", ex);
		} catch (APDMAPOpenException ex) {
			this.recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.AP_OPEN_FAILURE));
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", ex);
		} catch (APDMDeviceResponseException ex) {
			syncBoxExceptionEncountered = true;
			this.recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.SYNC_BOX_FAILURE));
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", ex);
		} catch (APDMUnexpectedSensorException ex) {
			this.recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.UNEXPECTED_OPAL));
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", ex);
		} catch (APDMException ex) {
			if (ex.getCode() == APDM_Status.APDM_DATA_FROM_UNEXPECTED_MONITOR_ERROR.swigValue()) {
				this.recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.UNEXPECTED_OPAL));
			} else {
				this.recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.FAILURE));
			}
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", ex);
		} catch (Exception ex) {
			this.recordEventDispatcher.dispatchRecordEvent(new RecordEvent(this, RecordEventType.FAILURE));
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", ex);
		} finally {
			try {
				// Every recording client is flushed and closed even if the stream or another
				// client failed. The total is (last - first) / 2.56, e.g. 25600 ticks gives
				// 10000 ms, and 0 if nothing was recorded.
				for (DataRecordingClient client : recordingClients) {
					try {
						client.writeOut(true);
						File recording = client.close();
						long totalRecordTime = (long) ((lastRecordedSyncVal - firstRecordedSyncVal) / 2.56);
						recordEventDispatcher.dispatchRecordEvent(new RecordStatusEvent(this,
								RecordEventType.DONE_RECORDING, recording, dataIntegrityStatus, totalRecordTime));
					} catch (Exception e) {
						LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
					}
				}
				// The listener is removed before the context closes, so close errors are only
				// logged and not dispatched to it.
				recordEventDispatcher.removeRecordEventListener(recordEventListener);
				Console.writeToDebugConsole("Closing context");
				context.close();
				Console.writeToDebugConsole("Terminating DataStream");
			} catch (APDMException e) {
				LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
				System.err.println("Error closing data stream");
			} catch (Exception e) {
				LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
				System.err.println("Error closing data stream");
			} finally {
				// Cleared after the context is closed, or failed to close, so a waiting
				// constructor does not wait forever.
				currentDataStream = null;
			}
		}
	}

	/**
	 * Runs the change under the same monitor as a processStream pass, so the change lands between
	 * passes rather than during one.
	 */
	private void runSynchronized(Runnable runnable) {
		ApdmHardwareProxy.cueNextPacket();
		synchronized (getDataStreamMonitor()) {
			Context_.currentTime();
			runnable.run();
		}
	}

	/**
	 * Sends the start output to every AP that is set to drive one, at most once per stream; it is
	 * also skipped while a start reflection is being handled or after a sync failure. With shape
	 * index 1 the line is set to the active level (0 for active index 0, otherwise 1). Other
	 * shapes give a 50 ms pulse at the active level before returning to the inactive level.
	 */
	private synchronized void sendStartSynchronizationEvent() throws APDMException {
		if (alreadyCalledExternalSyncStart || handlingSyncStartOutputTriggerReflection
				|| syncBoxExceptionEncountered) {
			return;
		}

		alreadyCalledExternalSyncStart = true;

		// The wait starts before any output is written, so the reflection timeout also counts the
		// time spent sending.
		if (isV2 && this.isConfiguredForExternalStartTrigger()) {
			waitingForSyncStartOutputTriggerReflection = true;
			startedWaitingForSyncStartOutputTriggerReflection = Context_.currentTime();
		}
		long numAPs = systemConfig.getNumberOfAccessPoints();
		for (int i = 0; i < numAPs; i++) {
			AccessPointConfiguration apConfiguration = systemConfig.getAccessPointConfigurationList().get(i);
			if (apConfiguration.getSyncOutputShape().equals(SYNC_SHAPE_OPTIONS[0])
					|| apConfiguration.getSyncOutputTrigger().equals(SYNC_OUTPUT_TRIGGER_OPTIONS[2])) {
				continue;
			}
			// One annotation for each driven AP, stamped at the estimated now.
			this.writeAnnotation("Sending external trigger start event");
			long apID = systemConfig.getAPModuleIdList().get(i);
			if (apConfiguration.getSyncOutputShape().equals(SYNC_SHAPE_OPTIONS[1])) {
				if (apConfiguration.getSyncOutputActive().equals(SYNC_ACTIVE_OPTIONS[0])) {
					context.setAPOutputGPIOValue(apID, 0);
				} else {
					context.setAPOutputGPIOValue(apID, 1);
				}
			} else {
				if (apConfiguration.getSyncOutputActive().equals(SYNC_ACTIVE_OPTIONS[0])) {
					context.setAPOutputGPIOValue(apID, 0);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					context.setAPOutputGPIOValue(apID, 1);
				} else {
					context.setAPOutputGPIOValue(apID, 1);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					context.setAPOutputGPIOValue(apID, 0);
				}
			}
		}
	}

	private void sendStopSynchronizationEvent() throws APDMException {
		this.sendStopSynchronizationEvent(false);

	}
	
	/**
	 * With shape index 1 the line returns to the inactive level. Other shapes, outside
	 * initialization, get the same 50 ms active pulse as start. During initialization no guard is
	 * set and each driven output is only set to its inactive level, so a real start or stop later
	 * still works.
	 */
	private synchronized void sendStopSynchronizationEvent(boolean initializing) throws APDMException {
		if (alreadyCalledExternalSyncStop || handlingSyncStopOutputTriggerReflection || syncBoxExceptionEncountered) {
			return;
		}
		if(!initializing) {
			alreadyCalledExternalSyncStop = true;
			if (isV2 && this.isConfiguredForExternalStopTrigger()) {
				waitingForSyncStopOutputTriggerReflection = true;
				startedWaitingForSyncStopOutputTriggerReflection = Context_.currentTime();
			}
		}
		long numAPs = systemConfig.getNumberOfAccessPoints();

		for (int i = 0; i < numAPs; i++) {
			AccessPointConfiguration apConfiguration = systemConfig.getAccessPointConfigurationList().get(i);
			// The trigger exclusion applies only outside initialization, so every AP whose shape
			// is not the first option is reset to idle at setup.
			if (apConfiguration.getSyncOutputShape().equals(SYNC_SHAPE_OPTIONS[0])
					|| (apConfiguration.getSyncOutputTrigger().equals(SYNC_OUTPUT_TRIGGER_OPTIONS[1]) && !initializing)) {
				continue;
			}
			this.writeAnnotation("Sending external trigger stop event");
			long apID = systemConfig.getAPModuleIdList().get(i);
			if (apConfiguration.getSyncOutputShape().equals(SYNC_SHAPE_OPTIONS[1])) {
				if (apConfiguration.getSyncOutputActive().equals(SYNC_ACTIVE_OPTIONS[0])) {
					context.setAPOutputGPIOValue(apID, 1);
				} else {
					context.setAPOutputGPIOValue(apID, 0);
				}
			} else {
				if (apConfiguration.getSyncOutputActive().equals(SYNC_ACTIVE_OPTIONS[0])) {
					if(!initializing) {
						context.setAPOutputGPIOValue(apID, 0);
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					context.setAPOutputGPIOValue(apID, 1);
				} else {
					if(!initializing) {
						context.setAPOutputGPIOValue(apID, 1);
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					context.setAPOutputGPIOValue(apID, 0);
				}
			}
		}
	}

	private void startPolling() {
		Console.writeToDebugConsole("Start Polling");
		this.runSynchronized(() -> pollForData = true);
	}

	/**
	 * Called from outside the stream thread; the sequence key is pushed for the whole call and
	 * popped in finally, even on exceptions.
	 */
	public void startRecording(boolean fixedRecordDuration, long recordMilliseconds) {
		try {
			LooseContext.pushWithKey(ApdmHardwareProxy.CONTEXT_SEQUENCE, RECORDING_EVENT_SEQUENCE);
			startRecording0(fixedRecordDuration, recordMilliseconds);
		} finally {
			LooseContext.pop();
		}
	}

	/**
	 * Pauses polling and stores the duration settings. On V2 with a start output configured and
	 * not yet sent, it sends the start output, and recording begins when the reflection is
	 * accepted by isStartEvent. Otherwise it fixes the start tick at the estimated now, unless an
	 * external event already set it, and raises the start request. Polling resumes either way.
	 */
	private void startRecording0(boolean fixedRecordDuration, long recordMilliseconds) {
		stopPolling(); // Prevent recordings from 'stacking' up
		startRecordHandlerCalled = true;
		this.fixedRecordDuration = fixedRecordDuration;
		this.recordMilliseconds = recordMilliseconds;

		if(isV2 && this.isConfiguredForExternalStartTrigger() && !alreadyCalledExternalSyncStart){
			try {
				this.sendStartSynchronizationEvent();
				this.startPolling();
			} catch (APDMException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// A tick already set by an external start event is kept.
				if (startRecordSyncVal == 0) {
					startRecordSyncVal = context.estimateNowSyncValue().longValue();
					Ax.out("Start time: %s",startTime);
					startClockTime = Context_.currentTime();
					Ax.out("Start clock time: %s", startClockTime);
				}
			} catch (APDMException e) {
				LoggingUtil.logError("Error encountered getting now Sync Value from context", e);
			}
			this.runSynchronized(() -> startRequestedFlag = true);
			startPolling();
		}
	}

	public void stopPolling() {
		Console.writeToDebugConsole("Stop Polling");
		this.runSynchronized(() -> pollForData = false);
		
	}

	public void stopRecording() {
		try {
			LooseContext.pushWithKey(ApdmHardwareProxy.CONTEXT_SEQUENCE, RECORDING_EVENT_SEQUENCE);
			stopRecording0();
		} finally {
			LooseContext.pop();
		}
	}
	
	/**
	 * Before startRecording has run, a stop just ends the stream. On V2 with a stop output
	 * configured and not yet sent, the stop output is sent and recording stops through its
	 * reflection in isStopEvent. A stop during buffering ends the stream at once, leaving out data
	 * not yet received. Otherwise a stop request is raised, and for a fixed duration the planned
	 * stop tick is first pulled back to now.
	 */
	private void stopRecording0() {
		if (!startRecordHandlerCalled) {
			runSynchronized(() -> endFlag = true);
			return;
		}
		recordEventDispatcher.dispatchRecordEvent(new RecordEvent("Stopped data stream", RecordEventType.DATA_STREAM_STOPPED));
		Context_.currentTime();
		stopPolling(); // Prevent recordings from 'stacking' up
		if(isV2 && this.isConfiguredForExternalStopTrigger() && !alreadyCalledExternalSyncStop){
			try {
				this.sendStopSynchronizationEvent();
				this.startPolling();
			} catch (APDMException e) {
				e.printStackTrace();
			}
		} else {
			if (waitingForBufferedData) {
				runSynchronized(() -> endFlag = true);
			} else {
				if (fixedRecordDuration) {
					try {
						this.stopRecordSyncVal = context.estimateNowSyncValue().longValue();
					} catch (APDMException e) {
						LoggingUtil.logError("Error encountered getting now Sync Value from context", e);
					}
				}
				this.runSynchronized(() -> stopRequestedFlag = true);
				this.startPolling();
			}
		}
	}

	/**
	 * Where a record has its Sx accelerometer data populated, the Sx accelerometer, gyro,
	 * magnetometer and temperature values are written into the standard fields in place. This
	 * happens before both streaming and recording clients receive the list.
	 */
	private void tempHandleSoxData(List<RecordRaw> recordList) {
		for (int iDevice = 0; iDevice < recordList.size(); iDevice++) {
			apdm_record_t record = recordList.get(iDevice).getRecord();
			if (record.getSx_accl_isPopulated()) {
				record.setAccl_x_axis(record.getSx_accl_x_axis());
				record.setAccl_y_axis(record.getSx_accl_y_axis());
				record.setAccl_z_axis(record.getSx_accl_z_axis());

				record.setAccl_high_x_axis(record.getSx_accl_high_x_axis());
				record.setAccl_high_y_axis(record.getSx_accl_high_y_axis());
				record.setAccl_high_z_axis(record.getSx_accl_high_z_axis());

				record.setAccl_x_axis_si(record.getSx_accl_x_axis_si());
				record.setAccl_y_axis_si(record.getSx_accl_y_axis_si());
				record.setAccl_z_axis_si(record.getSx_accl_z_axis_si());

				record.setAccl_low_x_axis_si(record.getSx_accl_low_x_axis_si());
				record.setAccl_low_y_axis_si(record.getSx_accl_low_y_axis_si());
				record.setAccl_low_z_axis_si(record.getSx_accl_low_z_axis_si());

				record.setAccl_high_x_axis_si(record.getSx_accl_high_x_axis_si());
				record.setAccl_high_y_axis_si(record.getSx_accl_high_y_axis_si());
				record.setAccl_high_z_axis_si(record.getSx_accl_high_z_axis_si());

				record.setGyro_x_axis(record.getSx_gyro_x_axis());
				record.setGyro_y_axis(record.getSx_gyro_y_axis());
				record.setGyro_z_axis(record.getSx_gyro_z_axis());

				record.setGyro_x_axis_si(record.getSx_gyro_x_axis_si());
				record.setGyro_y_axis_si(record.getSx_gyro_y_axis_si());
				record.setGyro_z_axis_si(record.getSx_gyro_z_axis_si());

				record.setMag_x_axis(record.getSx_mag_x_axis());
				record.setMag_y_axis(record.getSx_mag_y_axis());
				record.setMag_z_axis(record.getSx_mag_z_axis());

				record.setMag_x_axis_si(record.getSx_mag_x_axis_si());
				record.setMag_y_axis_si(record.getSx_mag_y_axis_si());
				record.setMag_z_axis_si(record.getSx_mag_z_axis_si());

				record.setTemperature_si(record.getSx_temperature_si());

			}
		}
	}
	
	/**
	 * Stamps the text at the estimated now tick on every recording client. The method locks this
	 * instance, which the send methods already hold when they call it. If the estimate fails, the
	 * error is logged and nothing is written.
	 */
	public synchronized void writeAnnotation(String text) {
		try {
			LooseContext.pushWithKey(ApdmHardwareProxy.CONTEXT_SEQUENCE, RECORDING_EVENT_SEQUENCE);
			long nowSyncVal = context.estimateNowSyncValue().longValue();
			for (DataRecordingClient client : recordingClients) {
				client.writeAnnotation(text, nowSyncVal);
			}
		} catch (APDMException e) {
			LoggingUtil.logError("Error encountered writing annotation to recorded file.", e);
			e.printStackTrace();
		} finally{
			LooseContext.pop();
		}
	}

}
