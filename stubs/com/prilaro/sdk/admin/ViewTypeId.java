package com.prilaro.sdk.admin;

/** Stand-in for the host's id of a kind of object profile view. */
public class ViewTypeId {

	private final long id;

	public ViewTypeId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ViewTypeId && ((ViewTypeId) other).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
