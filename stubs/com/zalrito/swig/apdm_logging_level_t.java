// Stand-in for the device SDK's com.zalrito.swig.apdm_logging_level_t: levels of the SDK's log file,
// from the most to the least verbose.
package com.zalrito.swig;

public enum apdm_logging_level_t {
	APDM_LL_DEBUG,
	APDM_LL_INFO,
	APDM_LL_WARNING;
}
