// Stand-in for the device SDK's com.zalrito.APDMException: the checked error every device call reports.
package com.zalrito;

public class APDMException extends Exception {

	private static final long serialVersionUID = 1L;

	public APDMException(String message) {
		super(message);
	}

	public APDMException(String message, Throwable cause) {
		super(message, cause);
	}
}
