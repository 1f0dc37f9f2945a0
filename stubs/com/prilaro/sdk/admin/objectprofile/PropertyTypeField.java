package com.prilaro.sdk.admin.objectprofile;

import com.prilaro.sdk.metadata.PropertyTypeId;

/**
 * Stand-in for the host's field of an object profile: the profile's field id for a field of the
 * type. The store keeps no object profiles, so none is made.
 */
public class PropertyTypeField {

	public ProfileFieldId getFieldId() {
		return null;
	}

	public PropertyTypeId getPropertyTypeId() {
		return null;
	}
}
