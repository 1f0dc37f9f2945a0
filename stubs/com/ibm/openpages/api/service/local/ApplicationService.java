package com.ibm.openpages.api.service.local;

import com.ibm.openpages.api.application.CopyConflictBehavior;
import com.ibm.openpages.api.application.CopyObjectOptions;
import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.resource.GRCObject;
import com.ibm.openpages.api.resource.GRCObjectFilter;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.service.IApplicationService;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceLock;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's application service over the store: copies objects (their field values,
 * not their associations) under a parent, under the name the options give, and locks and unlocks
 * objects.
 */
public class ApplicationService implements IApplicationService {

	@Override
	public List<IGRCObject> copyToParent(Id parentId, List<Id> ids, CopyObjectOptions options) {
		if (options.isIncludeChildren()) {
			throw new UnsupportedOperationException("The stand-in copies objects without their children");
		}
		ResourceService.master(parentId);
		List<IGRCObject> copies = new ArrayList<IGRCObject>();
		for (Id id : ids) {
			Resource source = ResourceService.master(id);
			String name = options.getNameOverrides().getOrDefault(id, source.getName());
			Resource copy = copyOf(source, name, parentId);
			// Only CREATECOPYOF is acted on here, by renaming. Any other conflict behavior ends
			// the call with IllegalStateException instead of being applied as the host applies it,
			// and copies stored for earlier ids stay stored.
			while (taken(copy)) {
				if (options.getConflictBehavior() != CopyConflictBehavior.CREATECOPYOF) {
					throw new IllegalStateException(copy.getFullPath() + " exists");
				}
				copy = copyOf(source, "Copy of " + copy.getName(), parentId);
			}
			HostStore.get().objects.put(copy.getResourceId().getId(), copy);
			copies.add(new GRCObject(copy.copy(), new GRCObjectFilter()));
		}
		return copies;
	}

	private static Resource copyOf(Resource source, String name, Id parentId) {
		Resource copy = new Resource(new ResourceId(HostStore.get().nextId()), source.getContentType(), name);
		copy.setDescription(source.getDescription());
		for (PropertyType type : source.getContentType().getPropertyTypes()) {
			copy.getProperty(type).setValue(source.getProperty(type).getValue());
			if (type.getDataType() == 5) {
				CurrencyProperty from = (CurrencyProperty) source.getProperty(type);
				CurrencyProperty to = (CurrencyProperty) copy.getProperty(type);
				to.getLocalCodeProperty().setValue(from.getLocalCodeProperty().getValue());
				to.getExchangeRateProperty().setValue(from.getExchangeRateProperty().getValue());
			}
		}
		copy.addParent(new ResourceId(parentId.longValue()));
		return copy;
	}

	private static boolean taken(Resource copy) {
		for (Resource other : HostStore.get().objects.values()) {
			if (other.getFullPath().equals(copy.getFullPath())) {
				return true;
			}
		}
		return false;
	}

	/** Locks the object alone, as the older API's tree lock of its own type does. */
	@Override
	public void lockGRCObject(Id id) {
		Resource master = ResourceService.master(id);
		new RepositoryService(null).lockTree(null, new ResourceLock(2, master.getResourceId(), false, false, null),
				List.of(master.getContentTypeId()));
	}

	/** Takes off the locks set on the object itself. */
	@Override
	public void unlockGRCObject(Id id) {
		RepositoryService repository = new RepositoryService(null);
		for (ResourceLock lock : repository.getLocks(ResourceService.master(id).getResourceId())) {
			if (!lock.getIsInherited()) {
				repository.unlockTree(null, lock.getLockId());
			}
		}
	}
}
