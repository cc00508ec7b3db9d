package com.zalrito.motionstudio.models;

/**
 * Registered with Activator.addCheckBeforeClosingListener to be asked before the workbench shuts
 * down.
 */
public interface CheckBeforeClosing {

	/**
	 * @return false to keep the application open.
	 */
	boolean checkBeforeClose();
}
