package com.prilaro.apps.common.objecttype;

import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.ContentTypeSummary;
import com.prilaro.sdk.repository.ResourceSummary;

/** Stand-in for the host's object type of the application: a content type and its settings. */
public class GRCObjectType {

	private final ContentTypeSummary contentType;

	public GRCObjectType(ContentTypeSummary contentType, String statusFieldKey, String assigneeFieldKey, String iconPath,
			ResourceSummary rootFolder) {
		this.contentType = contentType;
	}

	public ContentTypeId getContentTypeId() {
		return contentType.getContentTypeId();
	}
}
