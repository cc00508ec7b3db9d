/*
 * Publishes one boolean workbench variable that starts false; setAvailable changes it and
 * announces the change through the base provider.
 */
package com.zalrito.motionstudio.sourceprovider;

/**
 * Whether the update menu is shown.
 */
public class ShowUpdateMenuState extends SingleStateProvider {

	public ShowUpdateMenuState() {
		super("com.zalrito.motionstudio.sourceprovider.showUpdateMenu", Boolean.FALSE);
	}

	public void setAvailable(boolean available) {
		setValue(Boolean.valueOf(available));
	}
}
