package com.prilaro.apps.common.util;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.application.util.ObjectNameUtil;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetadataCache;

import java.util.HashMap;

/**
 * Stand-in for the host's name generator of pages: the automatic naming format of
 * {@link ObjectNameUtil}, with the parent's name given as the parameter "parent.name.key".
 */
public class NameGenerator {

	public String generateName(ContentTypeId typeId, String format, HashMap<String, String> params, OpenpagesSession session) {
		String parentName = params.get("parent.name.key");
		return ObjectNameUtil.generateAutoName(MetadataCache.getContentType(typeId).getName(), parentName == null ? "" : parentName, 1, format);
	}
}
