package com.prilaro.sdk.metadata;

import java.util.ArrayList;

/** Stand-in for the host's bundle: a named group of fields that content types share. */
public class BundleType {

	private final BundleTypeId id;
	private final String name;
	private final ArrayList<PropertyType> propertyTypes = new ArrayList<PropertyType>();

	public BundleType(long id, String name) {
		this.id = new BundleTypeId(id);
		this.name = name;
	}

	public BundleTypeId getBundleTypeId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<PropertyType> getPropertyTypes() {
		return propertyTypes;
	}
}
