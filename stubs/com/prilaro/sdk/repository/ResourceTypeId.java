package com.prilaro.sdk.repository;

/** Stand-in for the host's ResourceType id. */
public class ResourceTypeId {

	private final long id;

	public ResourceTypeId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceTypeId && ((ResourceTypeId) other).id == id;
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
