package com.prilaro.sdk.metadata;

/** Stand-in for the host's hierarchy type id. */
public class HierarchyTypeId {

	private final long id;

	public HierarchyTypeId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof HierarchyTypeId && ((HierarchyTypeId) other).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
