package com.prilaro.apps.service.object;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.AccessDeniedException;
import com.prilaro.sdk.repository.Bundle;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.LocationNotFoundException;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceExistsException;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceNameInvalidException;
import com.prilaro.sdk.trigger.TriggerEngine;
import com.prilaro.sdk.trigger.object.TriggerConstants;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host's object service. Creating an object fires the triggers of
 * "create.object", with the primary parent in the trigger context. A blank name, or a name that
 * another object of the type has at the same place, is refused.
 */
public class ObjectService {

	private final OpenpagesSession session;

	public ObjectService(OpenpagesSession session) {
		this.session = session;
	}

	/** Saves the object's values; fires the triggers of "update.object". */
	public void update(final Resource resource) {
		TriggerEngine.run(session, "update.object", "update", new Object[] { resource }, null, () -> {
			Resource saved = resource.copy();
			HostStore.get().objects.put(resource.getResourceId().getId(), saved);
			return resource;
		});
	}

	public Resource create(String name, List<Bundle> bundles, String typeName, CreateObjectOptions options)
			throws AccessDeniedException, ResourceExistsException, LocationNotFoundException, ResourceNameInvalidException {
		HostStore store = HostStore.get();
		if (name == null || name.trim().isEmpty() || name.contains("/")) {
			throw new ResourceNameInvalidException(String.valueOf(name));
		}
		if (!store.types.containsKey(typeName)) {
			throw new LocationNotFoundException(typeName);
		}
		final Resource resource = new Resource(new ResourceId(store.nextId()), store.types.get(typeName), name);
		resource.setDescription(options.getDescription());
		for (Bundle bundle : bundles) {
			for (Property property : bundle.getProperties()) {
				Property value = resource.getProperty(property.getPropertyType());
				if (value == null) {
					continue; // a system field: the name and the options give those
				}
				value.setValue(property.getValue());
				if (property instanceof CurrencyProperty) {
					CurrencyProperty currency = (CurrencyProperty) value;
					currency.getLocalCodeProperty().setValue(((CurrencyProperty) property).getLocalCodeProperty().getValue());
					currency.getExchangeRateProperty().setValue(((CurrencyProperty) property).getExchangeRateProperty().getValue());
				}
			}
		}
		final ResourceId parentId = options.getParentObjectId();
		if (parentId != null) {
			resource.addParent(parentId);
		}
		for (ResourceId other : options.getAdditionalParentObjectIds()) {
			resource.addParent(other);
		}
		for (Resource other : store.objects.values()) {
			if (other.getFullPath().equals(resource.getFullPath())) {
				throw new ResourceExistsException(resource.getFullPath());
			}
		}
		Resource parent = parentId == null ? null : store.objects.get(parentId.getId()).copy();
		return TriggerEngine.run(session, "create.object", "create", new Object[] { resource },
				Collections.singletonMap(TriggerConstants.ResourceTriggerConstants.CONTEXT_ATTR_PRIMARY_PARENT, (Object) parent),
				() -> {
					store.objects.put(resource.getResourceId().getId(), resource.copy());
					return resource;
				});
	}

}
