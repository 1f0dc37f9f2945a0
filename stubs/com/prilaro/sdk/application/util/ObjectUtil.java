package com.prilaro.sdk.application.util;

import com.prilaro.sdk.repository.Acl;

/** Stand-in for the host's access checks; the store grants its signed-in users all rights. */
public class ObjectUtil {

	public static boolean hasAccess(Acl acl, String right) {
		return acl != null;
	}
}
