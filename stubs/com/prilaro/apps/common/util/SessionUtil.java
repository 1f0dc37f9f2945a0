package com.prilaro.apps.common.util;

import com.prilaro.apps.session.OPAppSession;
import com.prilaro.sdk.OpenpagesSession;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the host's session helpers of pages: sign-in puts the session on the request. */
public class SessionUtil {

	/** Signs in a user of the scenario with its password; any other is refused. */
	public static OPAppSession createSession(String userName, String password, String appId, boolean useSso, boolean keepAlive,
			HttpServletRequest request) {
		OPAppSession session = OpenpagesSession.signIn(userName, password);
		request.setAttribute(HttpContext.SESSION_ATTRIBUTE, session);
		return session;
	}
}
