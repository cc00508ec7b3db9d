package com.zalrito.common.jvm.util;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What a JSON export of a recording includes: the signals by name (null = all) and at most
 * maxSamples samples per signal (0 = all).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HdfExportOptions {

	private List<String> signals;
	private int maxSamples;

	public HdfExportOptions() {
	}

	public List<String> getSignals() {
		return signals;
	}

	public void setSignals(List<String> signals) {
		this.signals = signals;
	}

	public int getMaxSamples() {
		return maxSamples;
	}

	public void setMaxSamples(int maxSamples) {
		this.maxSamples = maxSamples;
	}
}
