package com.prilaro.aurora.util;

/** Stand-in for the host's argument checks. */
public class ArgUtil {

	public static void checkForNull(Object value, String name) {
		if (value == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
	}

	public static void checkForNegative(long value, String name) {
		if (value < 0) {
			throw new IllegalArgumentException(name + " must not be negative");
		}
	}
}
