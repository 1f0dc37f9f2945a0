package com.prilaro.sdk.admin.objectprofile;

/** Stand-in for the host's place of a field in a profile view: the field and whether it is read only there. */
public class ProfileFieldOrder {

	private final ProfileFieldId fieldId;
	private final boolean readOnly;

	public ProfileFieldOrder(ProfileFieldId fieldId, boolean readOnly) {
		this.fieldId = fieldId;
		this.readOnly = readOnly;
	}

	public ProfileFieldId getFieldId() {
		return fieldId;
	}

	public boolean getIsReadOnly() {
		return readOnly;
	}
}
