package com.prilaro.sdk.metadata;

import com.prilaro.sdk.common.OpenpagesException;

/** Stand-in for the host's exception for a name the metadata doesn't hold. */
public class ContentTypeNotFoundException extends OpenpagesException {

	public ContentTypeNotFoundException(String name) {
		super("Not found: " + name);
	}
}
