package com.prilaro.sdk.search;

import com.prilaro.sdk.metadata.ContentTypeId;

/** Stand-in for the host's search criteria: a content type and the conditions its objects meet. */
public class ContentTypeCriteria extends ConditionGroup {

	private final ContentTypeId contentTypeId;

	public ContentTypeCriteria(ContentTypeId contentTypeId) {
		this.contentTypeId = contentTypeId;
	}

	/** Objects directly under the type; the search's level already keeps to them. */
	public void addParentAssociation(ContentTypeId parentTypeId) {
	}

	public ContentTypeId getContentTypeId() {
		return contentTypeId;
	}
}
