package com.prilaro.sdk.util;

/** Stand-in for the host's text helpers. */
public class StringUtil {

	/** Not null and not blank. */
	public static boolean isGood(String value) {
		return value != null && value.trim().length() > 0;
	}
}
