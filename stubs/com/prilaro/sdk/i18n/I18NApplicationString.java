package com.prilaro.sdk.i18n;

/** Stand-in for the host's application string in the user's language. */
public class I18NApplicationString {

	private final String translatedString;

	public I18NApplicationString(String translatedString) {
		this.translatedString = translatedString;
	}

	public String getTranslatedString() {
		return translatedString;
	}
}
