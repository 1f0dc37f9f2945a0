package com.prilaro.sdk.metadata;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's content type: its name, label and the fields of its bundles. */
public class ContentType {

	private final ContentTypeId id;
	private final String name;
	private final String label;
	private final List<PropertyType> propertyTypes = new ArrayList<PropertyType>();

	public ContentType(long id, String name, String label) {
		this.id = new ContentTypeId(id);
		this.name = name;
		this.label = label;
	}

	/** The folder under which objects of this type are filed. */
	public String getRootFolderPath() {
		return "/_op_sox/Project/Default/" + name;
	}

	public ContentTypeId getContentTypeId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	/** The fields of its bundles, in the order the scenario gave them. */
	public List<PropertyType> getPropertyTypes() {
		return propertyTypes;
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
}
