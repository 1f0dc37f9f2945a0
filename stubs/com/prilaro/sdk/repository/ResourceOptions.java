package com.prilaro.sdk.repository;

/** Stand-in for the host's options of reading an object: objects always come whole. */
public class ResourceOptions {

	public void setIncludeLocks(boolean include) {
	}

	public void setRetrieveLargeTextData(boolean retrieve) {
	}
}
