/*
 * Reads diagnostic data from one docked sensor and returns it as a text report through
 * returnStatus. run opens the station by device ID. It appends the sensor ID, firmware and
 * calibration version strings, the event log, per-event counters, the configuration and the
 * battery readings, then closes the station. The report is set as the return object after the try
 * block, so a read failure still hands back whatever text was gathered before it.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.Device;
import com.zalrito.DeviceConfiguration;
import com.zalrito.DockingStation;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;
import com.zalrito.swig.apdm_monitor_battery_charge_status_t;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class DeviceDebugInfoProgress implements IRunnableWithProgress
{

	long					deviceId;

	ReturnStatus			returnStatus;

	public DeviceDebugInfoProgress(ReturnStatus returnStatus, long deviceId)
	{
		this.deviceId = deviceId;
		this.returnStatus = returnStatus;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
	        InterruptedException
	{
		// With an UNKNOWN total and no worked calls, the dialog shows only indeterminate activity.
		monitor.beginTask("Reading debug information from sensor", IProgressMonitor.UNKNOWN);
		String info = new String();
		DockingStation ds = null;
		try
		{
			ds = DockingStation_.openByDeviceId(deviceId);
			if (!ds.isMonitorPresent()) {
				// The later setReturnObject is skipped, though the finally block still runs.
				returnStatus.setFailure("Sensor with module ID " + deviceId + " not found.");
				return;
			}
			final Device d = ds.getAttachedDevice();

			info += "Sensor ID = " + d.cmd_device_id() + "\n\n";
			info += "Firmware version string 1 = \"" + d.cmd_version_string_1() + "\"\n";
			info += "Firmware version string 2 = \"" + d.cmd_version_string_2() + "\"\n";
			info += "Firmware version string 3 = \"" + d.cmd_version_string_3() + "\"\n";
			info += "Calibration version string = \"" + d.cmd_calibration_version() + "\"\n";
			int error_count = (int)d.cmd_error_count();
			info += "\nEvent count = " + error_count + "\n";
			int error_log_size = d.cmd_error_log_size();
			info += "\nEvent Log:\n\n";
			// Stops at the smaller of the event count and the log capacity, e.g. 40 events with a
			// 32-entry log print 32 lines.
			for (int i = 0; i < error_count && i < error_log_size; i++)
			{
				info += "T-" + i + ": E_" + d.cmd_error_name(d.cmd_error_log_get(i)) + "\n";
			}
			int error_stats_size = d.cmd_error_stats_size();
			info += "\nEvent Stats:\n\n";
			// Each index is an event code; its counter is printed next to its name.
			for (int i = 0; i < error_stats_size; i++)
			{
				info += "E_" + d.cmd_error_name(i) + ": " + d.cmd_error_stats_get(i) + "\n";
			}
			DeviceConfiguration config = d.readConfiguration();
			info += "\nConfiguration:\n\n" + config.toString();
			info += "\nBattery Charge Status: " + apdm_monitor_battery_charge_status_t.swigToEnum(d.cmd_battery_charge_status());
			// The raw battery reading is multiplied by a fixed scale factor and printed with two
			// decimals.
			info += "\nBattery Voltage: " + String.format("%.2f", d.cmd_battery_voltage()*0.00251098704375) + " Volts";
		}
		catch (Exception e)
		{
			returnStatus.setFailure("Failed to extract debug information from the sensor");
		} finally {
			if (ds != null) {
				try {
					ds.close();
				} catch (Exception e) {
					returnStatus.setFailure("Failed to close docking station after printing sensor debug information.");
				}
			}
		}

		returnStatus.setReturnObject(info);
	}
}
