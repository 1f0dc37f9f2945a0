package com.ibm.openpages.api.service;

import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.resource.GRCObjectFilter;
import com.ibm.openpages.api.resource.IGRCObject;

import java.util.List;

/** Stand-in for the host's resource service of the newer API: read, save and associate objects. */
public interface IResourceService {

	IGRCObject getGRCObject(Id id);

	IGRCObject getGRCObject(Id id, GRCObjectFilter filter);

	void saveResource(IGRCObject object);

	/** Associates the object under each of the parents and above each of the children. */
	void associate(Id id, List<Id> parentIds, List<Id> childIds);
}
