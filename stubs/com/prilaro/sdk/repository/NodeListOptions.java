package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.ContentTypeId;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's options of a node listing: children (top down) or parents (bottom up),
 * primary associations only or all, and the content types listed (all when none is named).
 */
public class NodeListOptions {

	boolean bottomUp;
	boolean primaryOnly;
	final List<ContentTypeId> contentTypes = new ArrayList<ContentTypeId>();

	public void setBottomUp() {
		bottomUp = true;
	}

	public void setTopDown() {
		bottomUp = false;
	}

	public void setIncludePrimaryOnly(boolean primaryOnly) {
		this.primaryOnly = primaryOnly;
	}

	public void includeContentType(ContentTypeId contentTypeId) {
		contentTypes.add(contentTypeId);
	}

	/** The store keeps one label, the current one. */
	public void setLabelId(LabelId labelId) {
	}

	/** Objects always come with their fields. */
	public void setIncludeCustomProperties(boolean include) {
	}
}
