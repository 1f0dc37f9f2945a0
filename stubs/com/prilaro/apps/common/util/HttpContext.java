package com.prilaro.apps.common.util;

import com.prilaro.apps.service.object.ObjectService;
import com.prilaro.apps.session.OPAppSession;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.i18n.I18NService;
import com.prilaro.sdk.security.SecurityService;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the host's page context: the session that sign-in put on the request. */
public class HttpContext {

	public static final String SESSION_ATTRIBUTE = "com.prilaro.session";

	public static OpenpagesSession getOpenpagesSession(HttpServletRequest request) {
		return (OpenpagesSession) request.getAttribute(SESSION_ATTRIBUTE);
	}

	public static ObjectService getObjectService(HttpServletRequest request) {
		return ((OPAppSession) getOpenpagesSession(request)).getObjectService();
	}

	public static SecurityService getSecurityService(HttpServletRequest request) {
		return getOpenpagesSession(request).getSecurityService();
	}

	public static I18NService getI18NService(HttpServletRequest request) {
		return getOpenpagesSession(request).getI18NService();
	}
}
