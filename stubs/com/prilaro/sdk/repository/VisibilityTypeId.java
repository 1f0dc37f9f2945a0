package com.prilaro.sdk.repository;

/** Stand-in for the host's VisibilityType id. */
public class VisibilityTypeId {

	private final long id;

	public VisibilityTypeId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof VisibilityTypeId && ((VisibilityTypeId) other).id == id;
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
