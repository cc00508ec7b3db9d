package com.zalrito.motionstudio.sourceprovider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;

/**
 * Whether an update of the application was found. Set from the update check thread.
 */
public class UpdateAvailableState extends AbstractSourceProvider {

	public static final String STATE = "com.zalrito.motionstudio.sourceprovider.updateAvailable";

	private volatile Boolean value = Boolean.FALSE;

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
		// Listeners (expressions, menus) must be told on the UI thread.
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				fireSourceChanged(ISources.WORKBENCH, STATE, value);
			}
		});
	}
}
