package com.prilaro.apps.common.util;

/** Stand-in for the host's session helpers of pages. */
public class SessionUtil {
}
