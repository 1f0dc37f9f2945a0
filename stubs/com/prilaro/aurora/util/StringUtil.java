package com.prilaro.aurora.util;

/** Stand-in for the host's text helpers. */
public class StringUtil {

	/** Not null and not blank. */
	public static boolean isGood(String value) {
		return value != null && value.trim().length() > 0;
	}

	/** The name without the extension after its last dot. */
	public static String removeExtension(String name) {
		return com.prilaro.apps.common.util.StringUtil.removeExtension(name);
	}
}
