package com.prilaro.apps.common.registry;

/** Stand-in for the host's registry helpers. */
public class RegistryUtil {

	/** Only the cloud mail path reads encrypted settings; this machine is not the cloud. */
	public static String getDecryptedValue(String value) {
		throw new UnsupportedOperationException("The stand-in holds no encrypted settings");
	}
}
