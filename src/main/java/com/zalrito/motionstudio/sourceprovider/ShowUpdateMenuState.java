package com.zalrito.motionstudio.sourceprovider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * Whether the update menu is shown.
 */
public class ShowUpdateMenuState extends AbstractSourceProvider {

	public static final String STATE = "com.zalrito.motionstudio.sourceprovider.showUpdateMenu";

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
