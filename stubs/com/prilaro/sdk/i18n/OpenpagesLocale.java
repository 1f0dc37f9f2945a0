package com.prilaro.sdk.i18n;

import java.util.Locale;

/** Stand-in for the host's locale: the store's one locale, US English. */
public class OpenpagesLocale {

	private final LocaleId localeId = new LocaleId();

	public LocaleId getLocaleId() {
		return localeId;
	}

	public Locale getJavaLocale() {
		return Locale.US;
	}
}
