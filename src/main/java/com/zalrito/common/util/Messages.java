package com.zalrito.common.util;

/**
 * Holds the process-wide message resolver.
 */
public class Messages {

	private static MessageResolver messageResolver;

	public static void registerMessageResolver(MessageResolver resolver) {
		messageResolver = resolver;
	}
}
