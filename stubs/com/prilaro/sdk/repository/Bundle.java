package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.BundleType;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's bundle of field values of one object. */
public class Bundle {

	private List<Property> properties;
	private BundleType bundleType;

	public Bundle() {
	}

	public Bundle(List<Property> properties, BundleType bundleType) {
		this.properties = properties;
		this.bundleType = bundleType;
	}

	public void setBundleType(BundleType bundleType) {
		this.bundleType = bundleType;
	}

	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}

	public BundleType getBundleType() {
		return bundleType;
	}

	public ArrayList<Property> getProperties() {
		return properties instanceof ArrayList ? (ArrayList<Property>) properties : new ArrayList<Property>(properties);
	}

	/** The value of the field of this name, or null. */
	public Property getProperty(String name) {
		for (Property property : properties) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

}
