package com.prilaro.apps.common.i18n;

import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.i18n.I18NApplicationString;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.i18n.OpenpagesLocale;
import com.prilaro.sdk.i18n.util.I18NDateFormatter;
import com.prilaro.sdk.metadata.EnumVal;

import java.text.NumberFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the host's localization helpers of pages. */
public class I18NClient {

	/** The application string of the key, or the key itself when the store has none. */
	public static String getApplicationText(String key, HttpServletRequest request) {
		I18NApplicationString text = HttpContext.getOpenpagesSession(request).getI18NService().getApplicationString(key, null);
		return text == null ? key : text.getTranslatedString();
	}

	public static String formatNumber(Number number, int decimals, HttpServletRequest request) {
		NumberFormat format = NumberFormat.getNumberInstance(java.util.Locale.US);
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(number);
	}

	public static OpenpagesLocale getCurrentUserLocale(OpenpagesSession session) {
		return session.getI18NService().getLocale(session.getLocaleId());
	}

	public static int compare(Date one, Date other, boolean ascending, OpenpagesLocale locale) {
		return ascending ? one.compareTo(other) : other.compareTo(one);
	}

	/** The date in the date and time styles of java.text.DateFormat; a negative style leaves it out. */
	public static String format(Date date, int dateStyle, int timeStyle, HttpServletRequest request) {
		return I18NDateFormatter.getInstance(getCurrentUserLocale(HttpContext.getOpenpagesSession(request)), dateStyle, timeStyle).format(date);
	}

	/** Enum values are labelled by their names. */
	public static String getEnumValLabel(EnumVal value, HttpServletRequest request) {
		return value.getName();
	}

	/** The signed-in user's locale: the store has one. */
	public static OpenpagesLocale getCurrentUserLocale(HttpServletRequest request) {
		return HttpContext.getOpenpagesSession(request).getI18NService().getLocale((LocaleId) null);
	}

	/** The application string of the key, or null when the store has none. */
	public static I18NApplicationString getApplicationString(String key, HttpServletRequest request) {
		return HttpContext.getOpenpagesSession(request).getI18NService().getApplicationString(key, null);
	}
}
