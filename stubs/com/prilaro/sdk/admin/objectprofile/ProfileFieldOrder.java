package com.prilaro.sdk.admin.objectprofile;

/**
 * Stand-in for the host's place of a field in a profile view: the field and whether it is read
 * only there. The store keeps no object profiles, so none is made.
 */
public class ProfileFieldOrder {

	public ProfileFieldId getFieldId() {
		return null;
	}

	public boolean getIsReadOnly() {
		return false;
	}
}
