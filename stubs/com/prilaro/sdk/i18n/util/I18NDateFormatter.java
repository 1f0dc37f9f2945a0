package com.prilaro.sdk.i18n.util;

import com.prilaro.sdk.i18n.OpenpagesLocale;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** Stand-in for the host's date formatter: the Java date format of the locale and styles. */
public class I18NDateFormatter extends SimpleDateFormat {

	private I18NDateFormatter(String pattern) {
		super(pattern);
	}

	/** Date style and time style as java.text.DateFormat numbers them; a negative style leaves it out. */
	public static I18NDateFormatter getInstance(OpenpagesLocale locale, int dateStyle, int timeStyle) {
		DateFormat format = timeStyle < 0 ? DateFormat.getDateInstance(dateStyle, locale.getJavaLocale())
				: DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale.getJavaLocale());
		return new I18NDateFormatter(((SimpleDateFormat) format).toPattern());
	}
}
