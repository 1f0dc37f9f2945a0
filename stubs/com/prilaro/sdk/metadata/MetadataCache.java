package com.prilaro.sdk.metadata;

import com.prilaro.sdk.repository.ResourceSummary;

/** Stand-in for the host's static metadata cache; it reads the store as the service does. */
public class MetadataCache {

	public static ContentType getContentType(ContentTypeId id) {
		return new MetaDataService().getContentType(id);
	}

	public static ContentType getContentType(String name) throws ContentTypeNotFoundException {
		return new MetaDataService().getContentType(name);
	}

	/** The type's root folder; the store has no folder objects, so it has no id. */
	public static ResourceSummary getRootFolder(ContentTypeId id) {
		return new ResourceSummary(null, getContentType(id), getContentType(id).getRootFolderPath());
	}
}
