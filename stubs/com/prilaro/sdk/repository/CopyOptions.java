package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.ContentTypeId;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's options of copying objects: the content types copied (the object's own
 * and those of the children to take along) and what a name that is taken already does.
 */
public class CopyOptions {

	final List<ContentTypeId> contentTypes = new ArrayList<ContentTypeId>();
	int conflictResolution;

	public void includeContentType(ContentTypeId contentTypeId) {
		contentTypes.add(contentTypeId);
	}

	/** 1: the copy replaces an object of the same name at the place; otherwise the copy is refused. */
	public void setConflictResolution(int conflictResolution) {
		this.conflictResolution = conflictResolution;
	}

	public int getConflictResolution() {
		return conflictResolution;
	}
}
