package com.prilaro.sdk.repository;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.trigger.TriggerEngine;

import java.io.InputStream;

/**
 * Stand-in for the host's repository service over the store. Saving goes through check-out and
 * check-in; the check-in fires the configured triggers of the update operation around the write.
 */
public class RepositoryService {

	private final OpenpagesSession session;

	public RepositoryService(OpenpagesSession session) {
		this.session = session;
	}

	private Resource master(ResourceId id) {
		Resource master = HostStore.get().objects.get(id.getId());
		if (master == null) {
			throw new IllegalArgumentException("No object with id " + id);
		}
		return master;
	}

	/** A working copy of the object, to change and check in. */
	public Resource checkoutFile(ResourceId id) {
		return master(id).copy();
	}

	/** Saves the working copy: triggers before the save may change or refuse it. */
	public void checkinFile(final Resource resource, InputStream content) {
		TriggerEngine.run(session, "update.object", "checkinFile", new Object[] { resource }, () -> {
			HostStore.get().objects.put(resource.getResourceId().getId(), resource.copy());
			return resource;
		});
	}
}
