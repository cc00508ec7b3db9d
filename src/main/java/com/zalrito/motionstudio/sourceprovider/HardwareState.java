package com.zalrito.motionstudio.sourceprovider;

/**
 * The generation of the attached hardware: "V1", or any other value for V2 hardware. Never null.
 */
public class HardwareState extends SingleStateProvider {

	public HardwareState() {
		super("com.zalrito.motionstudio.sourceprovider.hardwareState", "V2");
	}

	public void setHardwareState(String hardwareState) {
		setValue(hardwareState == null ? "V2" : hardwareState);
	}
}
