/*
 * Mutable holder of six option strings, three for the sync input and three for the sync output.
 * The constructor and reset fill them from index 0 of AccessPointPropertyManager's option arrays.
 * The setters store any string, null included, without checking it against those arrays.
 * SystemConfig keeps one of these per access point, at the same list position as that access
 * point's case id and module id.
 */
package com.zalrito.motionstudio.models;

import com.zalrito.motionstudio.properties.AccessPointPropertyManager;

/**
 * One access point's external synchronization settings, each an option string of
 * AccessPointPropertyManager. A new configuration holds the disabled options.
 */
public class AccessPointConfiguration {

	private String syncInputShape;
	private String syncInputActive;
	private String syncInputTrigger;
	private String syncOutputShape;
	private String syncOutputActive;
	private String syncOutputTrigger;

	/**
	 * Delegates to reset so that a new object and a reset one start from identical values.
	 */
	public AccessPointConfiguration() {
		reset();
	}

	/**
	 * Both shapes disabled, level and trigger at their first option.
	 */
	public void reset() {
		// Each default is index 0 of its array, so reordering an option array in
		// AccessPointPropertyManager changes the default here too.
		syncInputShape = AccessPointPropertyManager.SYNC_SHAPE_OPTIONS[0];
		syncInputActive = AccessPointPropertyManager.SYNC_ACTIVE_OPTIONS[0];
		// The input and output triggers read from separate arrays, while the shape and active
		// settings share one array for both directions.
		syncInputTrigger = AccessPointPropertyManager.SYNC_INPUT_TRIGGER_OPTIONS[0];
		syncOutputShape = AccessPointPropertyManager.SYNC_SHAPE_OPTIONS[0];
		syncOutputActive = AccessPointPropertyManager.SYNC_ACTIVE_OPTIONS[0];
		syncOutputTrigger = AccessPointPropertyManager.SYNC_OUTPUT_TRIGGER_OPTIONS[0];
	}

	public String getSyncInputShape() {
		return syncInputShape;
	}

	public void setSyncInputShape(String syncInputShape) {
		this.syncInputShape = syncInputShape;
	}

	public String getSyncInputActive() {
		return syncInputActive;
	}

	public void setSyncInputActive(String syncInputActive) {
		this.syncInputActive = syncInputActive;
	}

	public String getSyncInputTrigger() {
		return syncInputTrigger;
	}

	public void setSyncInputTrigger(String syncInputTrigger) {
		this.syncInputTrigger = syncInputTrigger;
	}

	public String getSyncOutputShape() {
		return syncOutputShape;
	}

	public void setSyncOutputShape(String syncOutputShape) {
		this.syncOutputShape = syncOutputShape;
	}

	public String getSyncOutputActive() {
		return syncOutputActive;
	}

	public void setSyncOutputActive(String syncOutputActive) {
		this.syncOutputActive = syncOutputActive;
	}

	public String getSyncOutputTrigger() {
		return syncOutputTrigger;
	}

	public void setSyncOutputTrigger(String syncOutputTrigger) {
		this.syncOutputTrigger = syncOutputTrigger;
	}
}
