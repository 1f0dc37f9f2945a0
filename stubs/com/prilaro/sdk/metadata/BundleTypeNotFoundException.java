package com.prilaro.sdk.metadata;

import com.prilaro.sdk.common.OpenpagesException;

/** Stand-in for the host's exception for a name the metadata doesn't hold. */
public class BundleTypeNotFoundException extends OpenpagesException {

	public BundleTypeNotFoundException(String name) {
		super("Not found: " + name);
	}
}
