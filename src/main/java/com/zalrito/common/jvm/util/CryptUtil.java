package com.zalrito.common.jvm.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtil {

	/**
	 * MD5 digest of the UTF-8 bytes of the string, as 32 lower-case hex digits.
	 */
	public static String md5(String string) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
