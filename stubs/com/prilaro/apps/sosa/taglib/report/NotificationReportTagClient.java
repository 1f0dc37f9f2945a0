package com.prilaro.apps.sosa.taglib.report;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the host's report page helper. */
public class NotificationReportTagClient {

	/** Fields are labelled by their names. */
	public static String getObjectPropertyLabel(String objectType, String bundleName, String fieldName, HttpServletRequest request) {
		return fieldName;
	}
}
