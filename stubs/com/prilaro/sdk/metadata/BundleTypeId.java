package com.prilaro.sdk.metadata;

/** Stand-in for the host's bundle (field group) id. */
public class BundleTypeId {

	private final long id;

	public BundleTypeId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BundleTypeId && ((BundleTypeId) other).id == id;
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
