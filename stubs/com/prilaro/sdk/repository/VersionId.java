package com.prilaro.sdk.repository;

/** Stand-in for the host's Version id. */
public class VersionId {

	private final long id;

	public VersionId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof VersionId && ((VersionId) other).id == id;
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
