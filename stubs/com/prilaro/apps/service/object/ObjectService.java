package com.prilaro.apps.service.object;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Bundle;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.trigger.TriggerEngine;
import com.prilaro.sdk.trigger.object.TriggerConstants;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host's object service. Creating an object fires the triggers of
 * "create.object", with the primary parent in the trigger context.
 */
public class ObjectService {

	private final OpenpagesSession session;

	public ObjectService(OpenpagesSession session) {
		this.session = session;
	}

	public Resource create(String name, List<Bundle> bundles, String typeName, CreateObjectOptions options) {
		HostStore store = HostStore.get();
		final Resource resource = new Resource(new ResourceId(store.nextId()), store.types.get(typeName), name);
		for (Bundle bundle : bundles) {
			for (Property property : bundle.getProperties()) {
				resource.getProperty(property.getPropertyType()).setValue(property.getValue());
			}
		}
		final ResourceId parentId = options.getParentObjectId();
		Resource parent = parentId == null ? null : store.objects.get(parentId.getId()).copy();
		return TriggerEngine.run(session, "create.object", "create", new Object[] { resource },
				Collections.singletonMap(TriggerConstants.ResourceTriggerConstants.CONTEXT_ATTR_PRIMARY_PARENT, (Object) parent),
				() -> {
					if (parentId != null) {
						resource.addParent(parentId);
					}
					store.objects.put(resource.getResourceId().getId(), resource.copy());
					return resource;
				});
	}
}
