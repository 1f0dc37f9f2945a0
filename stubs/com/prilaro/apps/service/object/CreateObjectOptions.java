package com.prilaro.apps.service.object;

import com.prilaro.sdk.repository.ResourceId;

import java.io.InputStream;

/** Stand-in for the host's options of an object creation: the primary parent and description. */
public class CreateObjectOptions {

	private ResourceId parentObjectId;
	private String description;
	private ResourceId[] additionalParentObjectIds = new ResourceId[0];

	public void setParentObjectId(ResourceId parentObjectId) {
		this.parentObjectId = parentObjectId;
	}

	public ResourceId getParentObjectId() {
		return parentObjectId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/** The store keeps no comments. */
	public void setComment(String comment) {
	}

	/** The store files an object by its type and primary parent. */
	public void setFolderFullPath(String folderFullPath) {
	}

	public void setAdditionalParentObjectIds(ResourceId[] additionalParentObjectIds) {
		this.additionalParentObjectIds = additionalParentObjectIds;
	}

	public ResourceId[] getAdditionalParentObjectIds() {
		return additionalParentObjectIds;
	}

	/** The object service keeps the fields of an object, not its file: the callers give an empty one. */
	public void setFileInfo(String fileName, String fileFormat, long size, InputStream content) {
	}
}
