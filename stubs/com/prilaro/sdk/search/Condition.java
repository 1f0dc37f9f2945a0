package com.prilaro.sdk.search;

import com.prilaro.sdk.repository.Resource;

/** Stand-in for the host's search condition: it tells whether an object meets it. */
public abstract class Condition {

	public abstract boolean matches(Resource resource);
}
