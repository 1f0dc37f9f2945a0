package com.prilaro.aurora.common;

import com.prilaro.sdk.HostStore;

/** Stand-in for the host's environment settings. */
public class AuroraEnv {

	/** This machine is the on-premises case. */
	public static boolean isCloud() {
		return false;
	}

	/** An environment property of the store, e.g. "application.url.path". */
	public static String getProperty(String name) {
		return HostStore.get().environment.get(name);
	}
}
