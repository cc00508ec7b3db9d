package com.zalrito.motionstudio.sourceprovider;

/**
 * Whether the test menu is shown (system property com.zalrito.motionstudio.showTestMenu).
 */
public class ShowTestMenuState extends SingleStateProvider {

	public ShowTestMenuState() {
		super("com.zalrito.motionstudio.sourceprovider.showTestMenu", Boolean.FALSE);
	}

	public void setAvailable(boolean available) {
		setValue(Boolean.valueOf(available));
	}
}
