package com.prilaro.sdk.admin.objectprofile;

import com.prilaro.sdk.admin.ViewTypeId;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's view of an object profile that lists fields: its kind and its fields in
 * order. The store keeps no object profiles, so none is made.
 */
public class FieldView implements IProfileView {

	public ViewTypeId getViewTypeId() {
		return null;
	}

	public List<ProfileFieldOrder> getFields() {
		return new ArrayList<ProfileFieldOrder>();
	}
}
