/*
 * Builds an APDMException that carries the given message, through one static factory.
 */
package com.zalrito.motionstudio.device.proxy.gen.com.apdm;

import com.zalrito.APDMException;

/**
 * Creates the SDK's exception.
 */
public class APDMException_ {

	public static APDMException __newInstance(String message) {
		return new APDMException(message);
	}
}
