/*
 * Counts, per case ID, how many times each data integrity flag has been seen in the status words
 * given to processStatus or processStatuses, and formats the counts as a report. Each enum
 * constant's swig value is used as a bit position in the status word. A status of 0 leaves the log
 * untouched, so isEmpty stays true until some flag is found.
 */
package com.zalrito.motionstudio.models;

import com.zalrito.swig.apdm_data_integrity_bitfield_t;

import java.util.HashMap;
import java.util.Map;

public class DataIntegrityStatus {
	private Map<String, Map<apdm_data_integrity_bitfield_t, Integer>> integrityLog = new HashMap<String, Map<apdm_data_integrity_bitfield_t, Integer>>();

	public boolean isEmpty() {
		return integrityLog.isEmpty();
	}

	public void processStatus(String caseId, long status) {

		if (status == 0) {
			return;
		}

		apdm_data_integrity_bitfield_t[] statusFields = apdm_data_integrity_bitfield_t.values();
		for (apdm_data_integrity_bitfield_t statusField : statusFields) {
			// The constant whose value is 0 is skipped, so bit 0 is never counted.
			if (statusField.swigValue() == 0)
			{
			    continue;
			}
			// For example, status 6 (binary 110) adds one to the counts for the fields with values
			// 1 and 2.
			if ((status & (1 << statusField.swigValue())) != 0) {

				Map<apdm_data_integrity_bitfield_t, Integer> deviceIntegrity = integrityLog.get(caseId);
				// A case's inner map is created only when its first flag is found, so cases with
				// clean statuses never appear in the report.
				if (deviceIntegrity == null) {
					deviceIntegrity = new HashMap<apdm_data_integrity_bitfield_t, Integer>();
					integrityLog.put(caseId, deviceIntegrity);
				}

				Integer currentCount = deviceIntegrity.get(statusField);
				if (currentCount == null) {
					currentCount = 0;
				}

				currentCount++;
				deviceIntegrity.put(statusField, currentCount);

			}
		}
	}

	public void processStatuses(Map<String, Long> deviceStatuses) {
		for (Map.Entry<String, Long> deviceStatus : deviceStatuses.entrySet()) {
			processStatus(deviceStatus.getKey(), deviceStatus.getValue());
		}
	}

	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("Data Integrity Results:\n");

		if (integrityLog.isEmpty()) {
			stringBuffer.append("No integrity issues found.");
			return stringBuffer.toString();
		}

		// Both maps are HashMaps, so the order of cases and issues in the report is not fixed.
		for (Map.Entry<String, Map<apdm_data_integrity_bitfield_t, Integer>> entry : integrityLog.entrySet()) {
			String caseId = entry.getKey();
			Map<apdm_data_integrity_bitfield_t, Integer> issues = entry.getValue();

			for (Map.Entry<apdm_data_integrity_bitfield_t, Integer> issue : issues.entrySet()) {
				stringBuffer.append("Case ID: " + caseId + ", Issue: " + issue.getKey().toString() + ", Count: "
						+ issue.getValue() + "\n");
			}
		}

		return stringBuffer.toString();
	}

}
