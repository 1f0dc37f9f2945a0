package com.prilaro.sdk.admin.objectprofile;

/** Stand-in for the host's id of a field of an object profile. */
public class ProfileFieldId {

	private final long id;

	public ProfileFieldId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ProfileFieldId && ((ProfileFieldId) other).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
