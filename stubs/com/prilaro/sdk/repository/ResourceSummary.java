package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeId;

/** Stand-in for the host's object summary: id, type, name, description and folder path. */
public class ResourceSummary {

	private final ResourceId resourceId;
	private final ContentType contentType;
	private final String name;
	private String description;

	public ResourceSummary(ResourceId resourceId, ContentType contentType, String name) {
		this.resourceId = resourceId;
		this.contentType = contentType;
		this.name = name;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFullPath() {
		return contentType.getRootFolderPath() + "/" + name;
	}

	/** Objects of the store are never folders. */
	public boolean getIsFolder() {
		return false;
	}
}
