package com.prilaro.sdk.admin.objectprofile;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's object type within a profile: its fields and its views. */
public class ProfileObjectType {

	private final List<PropertyTypeField> fields = new ArrayList<PropertyTypeField>();
	private final List<IProfileView> views = new ArrayList<IProfileView>();

	public List<PropertyTypeField> getFields() {
		return fields;
	}

	public List<IProfileView> getViews() {
		return views;
	}
}
