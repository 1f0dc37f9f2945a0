package com.prilaro.sdk.admin.registry;

import com.prilaro.sdk.HostStore;

/** Stand-in for the host's registry: settings by path, from the store. */
public class Registry {

	public static boolean exists(String path) {
		return HostStore.get().registry.containsKey(path);
	}

	public static String getStringValue(String path, String defaultValue) {
		String value = HostStore.get().registry.get(path);
		return value == null ? defaultValue : value;
	}

	/** The setting as true or false ("true", any case, is true), or the default when it is not set. */
	public static boolean getBooleanValue(String path, boolean defaultValue) {
		String value = HostStore.get().registry.get(path);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
