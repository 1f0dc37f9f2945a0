package com.prilaro.apps.service.util;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.LabelId;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceOptions;

/** Stand-in for the host's object helpers. */
public class ObjectUtil {

	/** The object with all its fields. */
	public static Resource getCompleteResource(ResourceId id, LabelId labelId, ResourceOptions options, OpenpagesSession session) {
		return session.getRepositoryService().getResource(id);
	}
}
