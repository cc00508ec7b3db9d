// Stand-in for the device SDK's com.zalrito.swig.APDMDeviceConfig: the sensor settings that
// Device.cmd_config_get/cmd_config_set address (stored by name in the stand-in's settings file).
package com.zalrito.swig;

public enum APDMDeviceConfig {
	CONFIG_ALWAYS_OFF,
	CONFIG_ENABLE_WIRELESS,
	CONFIG_ENABLE_GYRO,
	CONFIG_ENABLE_MAG,
	CONFIG_ENABLE_SD,
	CONFIG_OUTPUT_SELECT,
	CONFIG_DECIMATION_SELECT,
	CONFIG_USE_CALIBRATION;
}
