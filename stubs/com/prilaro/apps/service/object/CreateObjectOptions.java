package com.prilaro.apps.service.object;

import com.prilaro.sdk.repository.ResourceId;

/** Stand-in for the host's options of an object creation: the primary parent. */
public class CreateObjectOptions {

	private ResourceId parentObjectId;

	public void setParentObjectId(ResourceId parentObjectId) {
		this.parentObjectId = parentObjectId;
	}

	public ResourceId getParentObjectId() {
		return parentObjectId;
	}
}
