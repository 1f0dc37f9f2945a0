package com.prilaro.sdk.metadata;

/** Stand-in for the host's hierarchy type; the store's one set has one. */
public class HierarchyType {

	private final HierarchyTypeId id;

	HierarchyType(HierarchyTypeId id) {
		this.id = id;
	}

	public HierarchyTypeId getHierarchyTypeId() {
		return id;
	}
}
