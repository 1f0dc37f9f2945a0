package com.prilaro.sdk.metadata;

import java.util.List;

/** Stand-in for the host's path of content types from one type to another through child types. */
public class ContentTypeAssociationPath {

	private final List<ContentTypeId> path;

	ContentTypeAssociationPath(List<ContentTypeId> path) {
		this.path = path;
	}

	public List<ContentTypeId> getAssociationPath() {
		return path;
	}
}
