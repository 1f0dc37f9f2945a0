package com.prilaro.sdk.repository;

import java.util.Date;

/**
 * Stand-in for the host's lock on an object: its id, type, the object the lock was set on, and
 * whether this object holds it through a lock set on an ancestor (inherited).
 */
public class ResourceLock {

	private final Integer lockType;
	private final ResourceId resourceId;
	long lockId;
	boolean inherited;

	public ResourceLock(Integer lockType, ResourceId resourceId, Boolean inherited, Boolean shared, Date date) {
		this.lockType = lockType;
		this.resourceId = resourceId;
		this.inherited = inherited;
	}

	ResourceId getResourceId() {
		return resourceId;
	}

	public long getLockId() {
		return lockId;
	}

	public boolean getIsInherited() {
		return inherited;
	}

	/** This lock as the given object holds it. */
	ResourceLock on(ResourceId id) {
		ResourceLock lock = new ResourceLock(lockType, resourceId, !id.equals(resourceId), false, null);
		lock.lockId = lockId;
		return lock;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceLock && ((ResourceLock) other).lockId == lockId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(lockId);
	}
}
