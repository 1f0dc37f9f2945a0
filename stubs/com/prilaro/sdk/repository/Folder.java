package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.ContentType;

/** Stand-in for a folder of the store: known by its path and numbered when first asked for; it has no fields. */
class Folder extends Resource {

	private static final ContentType FOLDER = new ContentType(0, "Folder", "Folder");

	private final String path;

	Folder(long id, String path) {
		super(new ResourceId(id), FOLDER, path.substring(path.lastIndexOf('/') + 1));
		this.path = path;
	}

	@Override
	public String getFullPath() {
		return path;
	}

	@Override
	public boolean getIsFolder() {
		return true;
	}
}
