package com.prilaro.apps.service.util;

/** Stand-in for the host's object type helpers. */
public class ObjectTypeUtil {

	/** The icon of a type: the store's pages have one per type name. */
	public static String determineIconPath(int categoryId, String typeName) {
		return "/images/icons/" + typeName + ".gif";
	}
}
