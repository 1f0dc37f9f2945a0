package com.prilaro.sdk.search;

import com.prilaro.sdk.metadata.ContentTypeId;

/** Stand-in for the host's search criteria: a content type and the conditions its objects meet. */
public class ContentTypeCriteria extends ConditionGroup {

	private final ContentTypeId contentTypeId;

	public ContentTypeCriteria(ContentTypeId contentTypeId) {
		this.contentTypeId = contentTypeId;
	}

	public ContentTypeId getContentTypeId() {
		return contentTypeId;
	}
}
