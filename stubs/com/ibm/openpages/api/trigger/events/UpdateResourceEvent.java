package com.ibm.openpages.api.trigger.events;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.resource.IResource;

/** Stand-in for the host's event of saving an object: the object as it is being saved. */
public class UpdateResourceEvent extends AbstractEvent {

	private final IResource resource;

	public UpdateResourceEvent(Context context, IResource resource) {
		super(context);
		this.resource = resource;
	}

	public IResource getResource() {
		return resource;
	}
}
