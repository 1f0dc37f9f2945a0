package com.prilaro.aurora.common;

import com.prilaro.sdk.HostStore;

/** Stand-in for the host's environment: its home directory, from the store. */
public class Environment {

	public static String getOpenpagesHomeDir() {
		return HostStore.get().homeDir;
	}
}
