package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.PropertyType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's object. The store keeps a master copy of each object; the repository
 * hands out copies, and a check-in writes a copy's values back to the master.
 */
public class Resource {

	private final ResourceId resourceId;
	private final ContentType contentType;
	private String name;
	private final Map<PropertyType, Property> properties = new LinkedHashMap<PropertyType, Property>();

	public Resource(ResourceId resourceId, ContentType contentType, String name) {
		this.resourceId = resourceId;
		this.contentType = contentType;
		this.name = name;
		for (PropertyType type : contentType.getPropertyTypes()) {
			properties.put(type, type.getDataType() == 5 ? new CurrencyProperty(type) : new Property(type));
		}
	}

	public ResourceId getResourceId() {
		return resourceId;
	}

	public ContentTypeId getContentTypeId() {
		return contentType.getContentTypeId();
	}

	public ContentType getContentType() {
		return contentType;
	}

	public String getName() {
		return name;
	}

	/** This object's value of a field of its type, or null. */
	public Property getProperty(PropertyType type) {
		return properties.get(type);
	}

	public Resource copy() {
		Resource copy = new Resource(resourceId, contentType, name);
		for (Map.Entry<PropertyType, Property> entry : properties.entrySet()) {
			copy.properties.put(entry.getKey(), entry.getValue().copy());
		}
		return copy;
	}
}
