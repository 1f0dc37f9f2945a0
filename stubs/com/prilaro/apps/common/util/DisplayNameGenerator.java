package com.prilaro.apps.common.util;

import com.prilaro.sdk.security.User;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the host's display names of users: the format with {0} first, {1} last and {2} user name. */
public class DisplayNameGenerator {

	public static String generateDisplayName(User user, String format, boolean escape, HttpServletRequest request) {
		return MessageFormat.format(format, user.getFirstName(), user.getLastName(), user.getName());
	}
}
