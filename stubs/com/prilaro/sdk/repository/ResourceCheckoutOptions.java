package com.prilaro.sdk.repository;

/** Stand-in for the host's options of reading a checked-out object: objects always come whole. */
public class ResourceCheckoutOptions {

	public void setRetrieveLargeTextData(boolean retrieve) {
	}
}
