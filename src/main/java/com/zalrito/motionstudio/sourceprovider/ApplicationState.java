package com.zalrito.motionstudio.sourceprovider;

/**
 * The application running in the workbench, e.g. Activator.APPLICATION_NAME; "" until one is set.
 */
public class ApplicationState extends SingleStateProvider {

	public ApplicationState() {
		super("com.zalrito.motionstudio.sourceprovider.applicationState", "");
	}

	public void setApplicationState(String applicationState) {
		setValue(applicationState);
	}
}
