package com.prilaro.sdk.metadata;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's bundle: a named group of fields that content types share. */
public class BundleType {

	private final BundleTypeId id;
	private final String name;
	private final List<PropertyType> propertyTypes = new ArrayList<PropertyType>();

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

	public List<PropertyType> getPropertyTypes() {
		return propertyTypes;
	}
}
