package com.zalrito.common.i18n;

import com.zalrito.common.util.MessageResolver;

/**
 * Message resolver for the application. The messages are written in English in the code and no
 * translations ship with it, so a key resolves to itself.
 */
public class MessageResolver_i18n implements MessageResolver {

	public MessageResolver_i18n() {
	}

	@Override
	public String resolve(String key) {
		return key;
	}
}
