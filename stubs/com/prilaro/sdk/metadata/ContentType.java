package com.prilaro.sdk.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's content type: its name, label, the fields of its bundles and the types
 * its objects may have as children.
 */
public class ContentType extends ContentTypeSummary {

	private final String label;
	private final List<PropertyType> propertyTypes = new ArrayList<PropertyType>();
	private final List<ContentType> childTypes = new ArrayList<ContentType>();

	public ContentType(long id, String name, String label) {
		super(id, name);
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/** The fields of its bundles, in the order the scenario gave them. */
	public List<PropertyType> getPropertyTypes() {
		return propertyTypes;
	}

	/** The bundles that hold its fields, the system fields first. */
	public List<BundleType> getBundleTypes() {
		List<BundleType> bundles = new ArrayList<BundleType>();
		bundles.add(com.prilaro.sdk.HostStore.get().bundles.get("System Fields"));
		for (PropertyType type : propertyTypes) {
			if (!bundles.contains(type.getBundleType())) {
				bundles.add(type.getBundleType());
			}
		}
		return bundles;
	}

	/** The types whose objects may be associated under objects of this type. */
	public List<ContentType> getChildTypes() {
		return childTypes;
	}

	/** The field of this type named "Bundle.Field" or "Bundle:Field", or null. */
	public PropertyType findPropertyType(String path) {
		String[] parts = path.trim().split("[.:]", 2);
		for (PropertyType type : propertyTypes) {
			if (parts.length == 2 ? type.getBundleType().getName().equals(parts[0].trim()) && type.getName().equals(parts[1].trim())
					: type.getName().equals(parts[0])) {
				return type;
			}
		}
		return null;
	}

	/** The store keeps no versions of objects. */
	public boolean getIsMultiVersionable() {
		return false;
	}
}
