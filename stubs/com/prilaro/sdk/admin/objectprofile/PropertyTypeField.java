package com.prilaro.sdk.admin.objectprofile;

import com.prilaro.sdk.metadata.PropertyTypeId;

/** Stand-in for the host's field of an object profile: the profile's field id for a field of the type. */
public class PropertyTypeField {

	private final ProfileFieldId fieldId;
	private final PropertyTypeId propertyTypeId;

	public PropertyTypeField(ProfileFieldId fieldId, PropertyTypeId propertyTypeId) {
		this.fieldId = fieldId;
		this.propertyTypeId = propertyTypeId;
	}

	public ProfileFieldId getFieldId() {
		return fieldId;
	}

	public PropertyTypeId getPropertyTypeId() {
		return propertyTypeId;
	}
}
