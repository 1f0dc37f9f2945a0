package com.prilaro.sdk.metadata;

/** Stand-in for the host's property type (field) id. */
public class PropertyTypeId {

	private final long id;

	public PropertyTypeId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PropertyTypeId && ((PropertyTypeId) other).id == id;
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
