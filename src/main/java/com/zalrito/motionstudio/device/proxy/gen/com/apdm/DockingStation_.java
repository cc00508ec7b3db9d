package com.zalrito.motionstudio.device.proxy.gen.com.apdm;

import com.zalrito.APDMException;
import com.zalrito.DockingStation;

/**
 * Static access to the SDK's docking stations.
 */
public class DockingStation_ {

	public static int getNumAttached() throws APDMException {
		return DockingStation.getNumAttached();
	}

	/**
	 * The caller closes the station.
	 */
	public static DockingStation openByIndex(int index) throws APDMException {
		return DockingStation.openByIndex(index);
	}
}
