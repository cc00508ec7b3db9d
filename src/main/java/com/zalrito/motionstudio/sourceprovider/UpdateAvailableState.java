package com.zalrito.motionstudio.sourceprovider;

import org.eclipse.ui.PlatformUI;

/**
 * Whether an update of the application was found. Set from the update check thread.
 */
public class UpdateAvailableState extends SingleStateProvider {

	public UpdateAvailableState() {
		super("com.zalrito.motionstudio.sourceprovider.updateAvailable", Boolean.FALSE);
	}

	public void setAvailable(final boolean available) {
		// Listeners (expressions, menus) must be told on the UI thread.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				setValue(Boolean.valueOf(available));
			}
		});
	}
}
