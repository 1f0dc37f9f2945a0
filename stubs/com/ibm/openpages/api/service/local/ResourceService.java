package com.ibm.openpages.api.service.local;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.resource.GRCObject;
import com.ibm.openpages.api.resource.GRCObjectFilter;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.service.IResourceService;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.trigger.TriggerEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host's resource service of the newer API over the one store. Reads hand out
 * views of copies of the stored objects; a save fires the triggers of "update.object" and writes
 * the copy back (a locked object is refused), an association those of "associate.objects", as the
 * older API's operations do.
 */
public class ResourceService implements IResourceService {

	private final Context context;

	public ResourceService(Context context) {
		this.context = context;
	}

	static Resource master(Id id) {
		Resource master = id == null ? null : HostStore.get().objects.get(id.longValue());
		if (master == null) {
			throw new IllegalArgumentException("No object with id " + id);
		}
		return master;
	}

	@Override
	public IGRCObject getGRCObject(Id id) {
		return getGRCObject(id, new GRCObjectFilter());
	}

	@Override
	public IGRCObject getGRCObject(Id id, GRCObjectFilter filter) {
		return new GRCObject(master(id).copy(), filter);
	}

	@Override
	public void saveResource(IGRCObject object) {
		final Resource resource = ((GRCObject) object).resource();
		if (object.isLocked()) {
			throw new IllegalStateException(object.getName() + " is locked");
		}
		TriggerEngine.run(context.getSession(), "update.object", "saveResource", new Object[] { resource }, null, () -> {
			HostStore.get().objects.put(resource.getResourceId().getId(), resource.copy());
			return resource;
		});
	}

	@Override
	public void associate(Id id, List<Id> parentIds, List<Id> childIds) {
		for (Id parentId : parentIds) {
			associate(parentId, Collections.singletonList(id));
		}
		if (!childIds.isEmpty()) {
			associate(id, childIds);
		}
	}

	private void associate(final Id parentId, List<Id> childIds) {
		master(parentId);
		final List<ResourceId> children = new ArrayList<ResourceId>();
		for (Id childId : childIds) {
			children.add(new ResourceId(master(childId).getResourceId().getId()));
		}
		TriggerEngine.run(context.getSession(), "associate.objects", "associate",
				new Object[] { null, new ResourceId(parentId.longValue()), children }, null, () -> {
					for (ResourceId child : children) {
						HostStore.get().objects.get(child.getId()).addParent(new ResourceId(parentId.longValue()));
					}
					return null;
				});
	}
}
