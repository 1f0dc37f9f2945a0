package com.prilaro.sdk.repository;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.trigger.TriggerEngine;

import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for the host's repository service over the store. Its operations fire the configured
 * triggers: a check-in fires those of "update.object", an association those of
 * "associate.objects".
 */
public class RepositoryService {

	private final OpenpagesSession session;

	public RepositoryService(OpenpagesSession session) {
		this.session = session;
	}

	private static Resource master(ResourceId id) {
		Resource master = HostStore.get().objects.get(id.getId());
		if (master == null) {
			throw new IllegalArgumentException("No object with id " + id);
		}
		return master;
	}

	public ResourceSummary getResourceSummary(ResourceId id) {
		return master(id).copy();
	}

	/** A working copy of the object, to change and check in. */
	public Resource checkoutFile(ResourceId id) {
		return master(id).copy();
	}

	/** Saves the working copy: triggers before the save may change or refuse it. */
	public void checkinFile(final Resource resource, InputStream content) {
		TriggerEngine.run(session, "update.object", "checkinFile", new Object[] { resource }, null, () -> {
			HostStore.get().objects.put(resource.getResourceId().getId(), resource.copy());
			return resource;
		});
	}

	/** Associates the children to the parent; a child without a primary parent gets this one. */
	public void addAssociationsToSet(SetId setId, final ResourceId parentId, final List<ResourceId> childIds) {
		TriggerEngine.run(session, "associate.objects", "addAssociationsToSet", new Object[] { setId, parentId, childIds },
				null, () -> {
					master(parentId);
					for (ResourceId childId : childIds) {
						master(childId).addParent(parentId);
					}
					return null;
				});
	}
}
