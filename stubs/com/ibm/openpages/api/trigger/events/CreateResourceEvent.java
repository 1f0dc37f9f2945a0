package com.ibm.openpages.api.trigger.events;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.resource.IResource;

/** Stand-in for the host's event of creating an object: the object being created. */
public class CreateResourceEvent extends AbstractEvent {

	private final IResource resource;

	public CreateResourceEvent(Context context, IResource resource) {
		super(context);
		this.resource = resource;
	}

	public IResource getCreatedResource() {
		return resource;
	}

	public IResource getResource() {
		return resource;
	}
}
