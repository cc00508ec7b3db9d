// Stand-in for the device SDK's com.zalrito.DockingStation: a docking station of the settings file
// (keys dock.<i>.*), read when the station is opened.
package com.zalrito;

import com.zalrito.swig.apdm_logging_level_t;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DockingStation {

	private static final List<DockingStation> openStations = new ArrayList<DockingStation>();

	private final int index;
	private final long serialNumber;
	private final boolean forwarding;
	private final Device device;
	private volatile boolean open = true;

	private DockingStation(int index, Properties settings) throws APDMException {
		this.index = index;
		String prefix = "dock." + index + ".";
		serialNumber = Settings.getLong(settings, prefix + "serial", 0);
		forwarding = Settings.getBoolean(settings, prefix + "forwarding", true);
		device = new Device(this, index, settings);
	}

	public static int getNumAttached() throws APDMException {
		return Settings.getInt(Settings.load(), "docks", 0);
	}

	public static DockingStation openByIndex(int index) throws APDMException {
		Properties settings = Settings.load();
		int nDocks = Settings.getInt(settings, "docks", 0);
		if (index < 0 || index >= nDocks) {
			throw new APDMException("No docking station at index " + index);
		}
		DockingStation station = new DockingStation(index, settings);
		synchronized (openStations) {
			openStations.add(station);
		}
		ApdmLog.log(apdm_logging_level_t.APDM_LL_INFO, "Docking station " + station.serialNumber + " opened");
		return station;
	}

	/**
	 * Closes every station still open.
	 */
	public static void closeAll() throws APDMException {
		List<DockingStation> stations;
		synchronized (openStations) {
			stations = new ArrayList<DockingStation>(openStations);
		}
		for (DockingStation station : stations) {
			station.close();
		}
	}

	public boolean isMonitorPresent() throws APDMException {
		checkOpen();
		return device.isPresent();
	}

	/**
	 * The sensor slot of this station; its commands fail while the dock is empty.
	 */
	public Device getAttachedDevice() throws APDMException {
		checkOpen();
		return device;
	}

	public long getSerialNumber() throws APDMException {
		checkOpen();
		return serialNumber;
	}

	public boolean isMonitorDataForwardingEnabled() throws APDMException {
		checkOpen();
		return forwarding && device.isPresent();
	}

	public void close() throws APDMException {
		synchronized (openStations) {
			openStations.remove(this);
		}
		if (open) {
			open = false;
			ApdmLog.log(apdm_logging_level_t.APDM_LL_INFO, "Docking station " + serialNumber + " closed");
		}
	}

	int getIndex() {
		return index;
	}

	void checkOpen() throws APDMException {
		if (!open) {
			throw new APDMException("Docking station " + serialNumber + " is closed");
		}
	}
}
