/*
 * Holds one named value and reports it to the workbench's source-provider system. getCurrentState
 * and getProvidedSourceNames expose the same single name, and setValue stores a new value and then
 * fires a change event at WORKBENCH priority.
 */
package com.zalrito.motionstudio.sourceprovider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * A source provider of one variable, whose name is the provider's id.
 */
public abstract class SingleStateProvider extends AbstractSourceProvider {

	private final String name;
	/**
	 * Volatile, so getCurrentState on another thread reads the latest value stored.
	 */
	protected volatile Object value;

	protected SingleStateProvider(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public void dispose() {
	}

	@Override
	public Map<String, Object> getCurrentState() {
		Map<String, Object> currentState = new HashMap<String, Object>(1);
		currentState.put(name, value);
		return currentState;
	}

	@Override
	public String[] getProvidedSourceNames() {
		return new String[] { name };
	}

	protected void setValue(Object newValue) {
		value = newValue;
		// The event fires even when the new value equals the old one.
		fireSourceChanged(ISources.WORKBENCH, name, value);
	}
}
