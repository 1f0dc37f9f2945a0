package com.prilaro.sdk.repository;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeId;

import java.sql.Timestamp;

/**
 * Stand-in for the host's object summary: id, type, name (objects' names end in ".txt"),
 * description, creation and modification.
 */
public class ResourceSummary {

	private final ResourceId resourceId;
	private final ContentType contentType;
	private String name;
	private String description;
	Timestamp creationDate = new Timestamp(System.currentTimeMillis());
	Timestamp modifiedDate = creationDate;
	String creator;
	String modifiedBy;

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

	/** The name, without its ".txt" extension when the flag is false. */
	public String getName(boolean withExtension) {
		return withExtension || !name.endsWith(".txt") ? name : name.substring(0, name.length() - 4);
	}

	void rename(String name) {
		this.name = name;
	}

	/** The object's id, as the host also names it. */
	public ResourceId getObjectId() {
		return resourceId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public Timestamp getModifiedDate() {
		return modifiedDate;
	}

	public String getCreator() {
		return creator;
	}

	public String getModifiedById() {
		return modifiedBy;
	}

	/** The folder path: the type's root folder, the business entities above it, and its name. */
	public String getFullPath() {
		return HostStore.get().fullPath(this);
	}

	/** The folder the object is filed in. */
	public ResourceId getParentFolderId() {
		String path = getFullPath();
		return new ResourceId(HostStore.get().folderId(path.substring(0, path.lastIndexOf('/'))));
	}

	/** Objects of the store are never folders. */
	public boolean getIsFolder() {
		return false;
	}
}
