package com.zalrito.motionstudio.sourceprovider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * Whether external ids are shown (user option MOBILITY_LAB_USE_EXTERNAL_ID).
 */
public class ShowExternalIdState extends AbstractSourceProvider {

	public static final String STATE = "com.zalrito.motionstudio.sourceprovider.showExternalId";

	private Boolean value = Boolean.FALSE;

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

	public void setAvailable(boolean available) {
		value = Boolean.valueOf(available);
		fireSourceChanged(ISources.WORKBENCH, STATE, value);
	}
}
