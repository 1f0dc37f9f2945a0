package com.prilaro.sdk.repository;

/** Stand-in for the host's SubResourceType id. */
public class SubResourceTypeId {

	private final long id;

	public SubResourceTypeId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SubResourceTypeId && ((SubResourceTypeId) other).id == id;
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
