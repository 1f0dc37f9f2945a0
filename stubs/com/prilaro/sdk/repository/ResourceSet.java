package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.HierarchyTypeId;

/** Stand-in for the host's association set; the store holds one, "SOX.ProjectDefault". */
public class ResourceSet {

	private final SetId setId = new SetId();

	public SetId getSetId() {
		return setId;
	}

	public HierarchyTypeId getHierarchyType() {
		return new HierarchyTypeId(1);
	}
}
