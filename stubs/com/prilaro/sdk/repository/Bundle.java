package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.BundleType;

import java.util.List;

/** Stand-in for the host's bundle of field values of one object. */
public class Bundle {

	private List<Property> properties;
	private BundleType bundleType;

	public Bundle(List<Property> properties, BundleType bundleType) {
		this.properties = properties;
		this.bundleType = bundleType;
	}

	public BundleType getBundleType() {
		return bundleType;
	}

	public List<Property> getProperties() {
		return properties;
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

	/** An empty bundle, to be given its type and values. */
	public Bundle() {
	}

	public void setBundleType(BundleType bundleType) {
		this.bundleType = bundleType;
	}

	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}
}
