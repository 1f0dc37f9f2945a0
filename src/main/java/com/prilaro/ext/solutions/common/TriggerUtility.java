package com.prilaro.ext.solutions.common;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.i18n.I18NApplicationString;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceLock;

import java.util.ArrayList;
import java.util.Date;

/**
 * Helpers for trigger actions: value checks, ranges, locks and translated messages.
 */
public class TriggerUtility {

	/** True for text that is not null and not blank. */
	public static boolean isStringGood(String value) {
		// trim drops characters up to the space, so text of only spaces, tabs or newlines is not
		// good.
		return value != null && value.trim().length() > 0;
	}

	/** True for a value that is not null and, as text, not blank. */
	public static boolean objectisGood(Object value) {
		// Judged on toString, so an object whose text is blank counts as not good.
		return value != null && isStringGood(value.toString());
	}

	/** True when the value lies between bottom and top, both included. */
	public static boolean inRange(double bottom, double top, double value) {
		// Both ends count: inRange(1, 5, 5) is true; a NaN in any argument gives false.
		return bottom <= value && value <= top;
	}

	/** The application text of the key in the session's language; the key itself when there is none. */
	public static String getTranslatedMessageString(String key, OpenpagesSession session) throws Exception {
		I18NApplicationString text = session.getI18NService().getApplicationString(key, session.getLocaleId());
		// A missing translation falls back to the key rather than to null.
		return text == null ? key : text.getTranslatedString();
	}

	/** The field's label in the session's language. */
	public static String translatePropertyName(Property property, OpenpagesSession session) throws Exception {
		return session.getI18NService().getObjectString(property.getPropertyType().getPropertyTypeId(), session.getLocaleId())
				.getSingularLabel();
	}

	/**
	 * Locks the resource and its descendants of the content types named, comma separated, in
	 * types, with one tree lock in the default set.
	 */
	public static void lockObject(RepositoryService rs, MetaDataService ms, Resource resource, String types) throws Exception {
		ArrayList<ContentTypeId> typesToLock = new ArrayList<ContentTypeId>();
		// Each comma-separated name is trimmed, so "A, B" locks types A and B; all ids are
		// resolved before the lock is asked for.
		for (String type : types.split(",")) {
			typesToLock.add(ms.getContentTypeId(type.trim()));
		}
		Date date = null;
		ResourceLock lock = new ResourceLock(Integer.valueOf(2), resource.getResourceId(), Boolean.valueOf(false), Boolean.valueOf(false), date);
		rs.lockTree(rs.getSet("SOX.ProjectDefault").getSetId(), lock, typesToLock);
	}
}
