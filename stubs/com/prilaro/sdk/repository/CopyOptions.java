package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.ContentTypeId;

/** Stand-in for the host's options of a copy: the types copied and what a name conflict does. */
public class CopyOptions {

	private int conflictResolution;

	/** The store copies the object alone, so the types are not kept. */
	public void includeContentType(ContentTypeId contentTypeId) {
	}

	public void setConflictResolution(int conflictResolution) {
		this.conflictResolution = conflictResolution;
	}

	public int getConflictResolution() {
		return conflictResolution;
	}
}
