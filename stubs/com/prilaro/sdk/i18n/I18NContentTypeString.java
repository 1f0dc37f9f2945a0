package com.prilaro.sdk.i18n;

/** Stand-in for the host's localized names of a content type. */
public class I18NContentTypeString {

	private final String singularLabel;

	public I18NContentTypeString(String singularLabel) {
		this.singularLabel = singularLabel;
	}

	public String getSingularLabel() {
		return singularLabel;
	}
}
