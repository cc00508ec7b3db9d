package com.zalrito.motionstudio.sourceprovider;

/**
 * Whether external ids are shown (user option MOBILITY_LAB_USE_EXTERNAL_ID).
 */
public class ShowExternalIdState extends SingleStateProvider {

	public ShowExternalIdState() {
		super("com.zalrito.motionstudio.sourceprovider.showExternalId", Boolean.FALSE);
	}

	public void setAvailable(boolean available) {
		setValue(Boolean.valueOf(available));
	}
}
