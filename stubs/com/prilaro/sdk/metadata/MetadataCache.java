package com.prilaro.sdk.metadata;

/** Stand-in for the host's static metadata cache; it reads the store as the service does. */
public class MetadataCache {

	public static ContentType getContentType(ContentTypeId id) {
		return new MetaDataService().getContentType(id);
	}

	public static ContentType getContentType(String name) throws ContentTypeNotFoundException {
		return new MetaDataService().getContentType(name);
	}
}
