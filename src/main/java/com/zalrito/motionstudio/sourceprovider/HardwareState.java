package com.zalrito.motionstudio.sourceprovider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * The generation of the attached hardware: "V1", or any other value for V2 hardware. Never null.
 */
public class HardwareState extends AbstractSourceProvider {

	public static final String STATE = "com.zalrito.motionstudio.sourceprovider.hardwareState";

	private String value = "V2";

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

	public void setHardwareState(String hardwareState) {
		value = hardwareState == null ? "V2" : hardwareState;
		fireSourceChanged(ISources.WORKBENCH, STATE, value);
	}
}
