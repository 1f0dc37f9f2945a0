package com.prilaro.apps.common.user;

import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.sdk.OpenpagesServiceException;
import com.prilaro.sdk.OpenpagesSessionException;
import com.prilaro.sdk.security.ActorNotFoundException;
import com.prilaro.sdk.security.User;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the host's user helpers of pages. */
public class UserClient {

	public static User getUser(String name, HttpServletRequest request)
			throws OpenpagesSessionException, OpenpagesServiceException, ActorNotFoundException {
		return HttpContext.getSecurityService(request).getUser(name);
	}
}
