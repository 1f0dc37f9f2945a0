package com.prilaro.sdk.repository;

/** Stand-in for the host's copy of one object: the object, the folder it is copied to and the copy's name. */
public class CopyResourceNode {

	final ResourceId resourceId;
	final String name;

	public CopyResourceNode(ResourceId resourceId, ResourceId targetFolderId, String name) {
		this.resourceId = resourceId;
		this.name = name;
	}

	/** A copy whose name is taken where it goes is not made, whatever the operation. */
	public void setConflictOperation(int conflictOperation) {
	}
}
