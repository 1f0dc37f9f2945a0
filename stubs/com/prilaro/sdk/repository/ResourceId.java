package com.prilaro.sdk.repository;

/** Stand-in for the host's object id. */
public class ResourceId {

	private final long id;

	public ResourceId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceId && ((ResourceId) other).id == id;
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
