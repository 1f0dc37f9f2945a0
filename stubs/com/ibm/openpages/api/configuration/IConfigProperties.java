package com.ibm.openpages.api.configuration;

/** Stand-in for the host's configuration properties: the registry settings by path. */
public interface IConfigProperties {

	/** The setting at this path, or null. */
	String getProperty(String path);
}
