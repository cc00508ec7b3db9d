package com.zalrito.motionstudio.sourceprovider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * The application running in the workbench, e.g. Activator.APPLICATION_NAME; "" until one is set.
 */
public class ApplicationState extends AbstractSourceProvider {

	public static final String STATE = "com.zalrito.motionstudio.sourceprovider.applicationState";

	private String value = "";

	@Override
	public void dispose() {
	}

	@Override
	public Map<String, Object> getCurrentState() {
		Map<String, Object> currentState = new HashMap<String, Object>(1);
		currentState.put(STATE, value);
		return currentState;
	}

	@Override
	public String[] getProvidedSourceNames() {
		return new String[] { STATE };
	}

	public void setApplicationState(String applicationState) {
		value = applicationState;
		fireSourceChanged(ISources.WORKBENCH, STATE, value);
	}
}
