package com.zalrito.motionstudio.models;

import com.zalrito.swig.apdm_device_status_t;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Combo;

/**
 * A named configuration shared by everyone who asks for the same name: the access points (case id,
 * module id and sync configuration at the same list position) and the sensors' device statuses by
 * case id.
 */
public class SystemConfig {

	private static final Map<String, SystemConfig> instances = new HashMap<String, SystemConfig>();

	private final List<String> apCaseIdList = new ArrayList<String>();
	private final List<Long> apModuleIdList = new ArrayList<Long>();
	private final List<AccessPointConfiguration> accessPointConfigurationList = new ArrayList<AccessPointConfiguration>();
	private final Map<String, apdm_device_status_t> deviceStatuses = new HashMap<String, apdm_device_status_t>();

	public static synchronized SystemConfig getByName(String name) {
		return instances.computeIfAbsent(name, n -> new SystemConfig());
	}

	/**
	 * Empties the access point lists.
	 */
	public void clear() {
		apCaseIdList.clear();
		apModuleIdList.clear();
		accessPointConfigurationList.clear();
	}

	public void addAP(long moduleId, String caseId, AccessPointConfiguration configuration) {
		apModuleIdList.add(moduleId);
		apCaseIdList.add(caseId);
		accessPointConfigurationList.add(configuration);
	}

	public List<AccessPointConfiguration> getAccessPointConfigurationList() {
		return accessPointConfigurationList;
	}

	public List<String> getAPCaseIdList() {
		return apCaseIdList;
	}

	public List<Long> getAPModuleIdList() {
		return apModuleIdList;
	}

	public int getNumberOfAccessPoints() {
		return apModuleIdList.size();
	}

	/**
	 * One item per access point in list order, labelled by module id ("AP 9001").
	 */
	public static void setAccessPointComboFromSysConfig(Combo combo, SystemConfig systemConfig, int selectedIndex) {
		String[] items = new String[systemConfig.getNumberOfAccessPoints()];
		for (int i = 0; i < items.length; i++) {
			items[i] = "AP " + systemConfig.getAPModuleIdList().get(i);
		}
		combo.setItems(items);
		combo.select(selectedIndex);
	}

	public apdm_device_status_t getDeviceStatusFromMonitorCaseId(String caseId) {
		return deviceStatuses.get(caseId);
	}
}
