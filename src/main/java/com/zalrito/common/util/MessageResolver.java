package com.zalrito.common.util;

/**
 * Turns a message key into the text shown to the user.
 */
public interface MessageResolver {

	String resolve(String key);
}
