package com.prilaro.sdk.application.util;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;

/**
 * Stand-in for the host's automatic naming. A format such as "%P;-Child%N3;" gives the parent's
 * name (%P;) and the lowest free number of the given digits (%N3;), counting from the start
 * number, among the names of the type's objects; other text is kept.
 */
public class ObjectNameUtil {

	/** With the type's format from the registry; "" when the type has none. */
	public static String generateAutoName(String typeName, Resource parent, int start, OpenpagesSession session) {
		String format = com.prilaro.sdk.admin.registry.Registry.getStringValue("/OpenPages/Applications/GRCM/Auto Naming/" + typeName + "/Format", "");
		return format.isEmpty() ? "" : generateAutoName(typeName, parent, start, format, session);
	}

	public static String generateAutoName(String typeName, Resource parent, int start, String format, OpenpagesSession session) {
		return generateAutoName(typeName, parent == null ? "" : parent.getName(false), start, format);
	}

	/** The same, for a parent known by its name (without ".txt"). */
	public static String generateAutoName(String typeName, String parentName, int start, String format) {
		for (int number = start;; number++) {
			String name = format.replace("%P;", parentName);
			java.util.regex.Matcher counter = java.util.regex.Pattern.compile("%N(\\d*);").matcher(name);
			if (counter.find()) {
				String digits = counter.group(1).isEmpty() ? "1" : counter.group(1);
				name = counter.replaceFirst(String.format("%0" + digits + "d", number));
			}
			if (!taken(typeName, name) || !format.contains("%N")) {
				return name;
			}
		}
	}

	private static boolean taken(String typeName, String name) {
		for (Resource resource : HostStore.get().objects.values()) {
			if (resource.getContentType().getName().equals(typeName) && resource.getName(false).equals(name)) {
				return true;
			}
		}
		return false;
	}
}
