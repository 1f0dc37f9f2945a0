package com.prilaro.sdk.i18n;

/** Stand-in for the host's localized names of a field. */
public class I18NPropertyTypeString {

	private final String singularLabel;

	public I18NPropertyTypeString(String singularLabel) {
		this.singularLabel = singularLabel;
	}

	public String getSingularLabel() {
		return singularLabel;
	}
}
