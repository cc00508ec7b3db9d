package com.zalrito.common.util;

/**
 * A log writer that can release its files (stop) while the logs are archived and take them up
 * again (start).
 */
public interface LogLifecycle {

	void stop();

	void start();
}
