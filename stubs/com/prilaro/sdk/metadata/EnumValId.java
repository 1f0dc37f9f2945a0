package com.prilaro.sdk.metadata;

/** Stand-in for the host's enum value id. */
public class EnumValId {

	private final long id;

	public EnumValId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EnumValId && ((EnumValId) other).id == id;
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
