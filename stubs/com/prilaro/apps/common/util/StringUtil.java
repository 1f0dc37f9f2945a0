package com.prilaro.apps.common.util;

import java.text.MessageFormat;
import java.util.List;

/** Stand-in for the host's text helpers. */
public class StringUtil {

	/** Not null and not blank. */
	public static boolean isGood(String value) {
		return value != null && value.trim().length() > 0;
	}

	/** The name without the extension after its last dot. */
	public static String removeExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static String join(List<String> values, String separator) {
		return String.join(separator, values);
	}

	public static String formatMessage(String pattern, Object[] arguments) {
		return MessageFormat.format(pattern, arguments);
	}
}
