package org.nordemex;

import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;

class Utils {
	/**
	 * The security hash sent to the portal and metrics services: SHA-256 of the UTF-8 text, as
	 * lowercase hex.
	 */
	static String hash(String text) {
		return DigestUtils.sha256Hex(text);
	}

	/**
	 * The default time zone's current offset from UTC in seconds, e.g. 3600 for UTC+1.
	 */
	static long utcOffsetSeconds() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L;
	}

	static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
