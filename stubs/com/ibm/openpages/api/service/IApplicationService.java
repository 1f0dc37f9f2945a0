package com.ibm.openpages.api.service;

import com.ibm.openpages.api.application.CopyObjectOptions;
import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.resource.IGRCObject;

import java.util.List;

/** Stand-in for the host's application service: copy objects, lock and unlock them. */
public interface IApplicationService {

	/** Copies the objects under the parent; returns the copies. */
	List<IGRCObject> copyToParent(Id parentId, List<Id> ids, CopyObjectOptions options);

	void lockGRCObject(Id id);

	void unlockGRCObject(Id id);
}
