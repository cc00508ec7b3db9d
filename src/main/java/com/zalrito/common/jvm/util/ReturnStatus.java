package com.zalrito.common.jvm.util;

/**
 * Result of an operation: success (the initial state) or failure, with a message and an optional
 * result object.
 */
public class ReturnStatus {

	private boolean failed = false;
	private String message = "";
	private Object returnObject;

	public ReturnStatus() {
	}

	public boolean success() {
		return !failed;
	}

	public boolean failure() {
		return failed;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setFailure() {
		failed = true;
	}

	public void setFailure(String message) {
		failed = true;
		this.message = message;
	}

	/**
	 * A warning is a message that leaves the operation successful.
	 */
	public void setWarning(String message) {
		this.message = message;
	}

	public Object getReturnObject() {
		return returnObject;
	}

	public void setReturnObject(Object returnObject) {
		this.returnObject = returnObject;
	}
}
