// Stand-in for the device SDK's com.zalrito.AP (access points): the attached access points come from
// the settings file (key aps).
package com.zalrito;

public class AP {

	public static int getNumAPsAttached() throws APDMException {
		return Settings.getInt(Settings.load(), "aps", 0);
	}
}
