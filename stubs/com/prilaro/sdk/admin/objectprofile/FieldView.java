package com.prilaro.sdk.admin.objectprofile;

import com.prilaro.sdk.admin.ViewTypeId;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's view of an object profile that lists fields: its kind and its fields in order. */
public class FieldView implements IProfileView {

	private final ViewTypeId viewTypeId;
	private final List<ProfileFieldOrder> fields = new ArrayList<ProfileFieldOrder>();

	public FieldView(ViewTypeId viewTypeId) {
		this.viewTypeId = viewTypeId;
	}

	public ViewTypeId getViewTypeId() {
		return viewTypeId;
	}

	public List<ProfileFieldOrder> getFields() {
		return fields;
	}
}
