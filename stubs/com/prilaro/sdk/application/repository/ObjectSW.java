package com.prilaro.sdk.application.repository;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.LabelId;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;

/** Stand-in for the host's object helpers over the store. */
public class ObjectSW {

	/** The store keeps one association set. */
	public static com.prilaro.sdk.repository.SetId getSetId(OpenpagesSession session) {
		return session.getRepositoryService().getSet("SOX.ProjectDefault").getSetId();
	}

	/** The object as it is stored. */
	public static Resource getMinimalObject(ResourceId id, LabelId label, OpenpagesSession session) {
		return session.getRepositoryService().getResource(id);
	}

	/** The object's primary parent, or null when it has none. */
	public static ResourceId getPrimaryParent(ResourceId id, LabelId label, OpenpagesSession session) {
		return HostStore.get().objects.get(id.getId()).getPrimaryParentId();
	}
}
