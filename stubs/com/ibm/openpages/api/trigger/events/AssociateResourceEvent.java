package com.ibm.openpages.api.trigger.events;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.metadata.Id;

/** Stand-in for the host's event of associating a child to a parent: one event per child. */
public class AssociateResourceEvent extends AbstractEvent {

	private final Id parent;
	private final Id child;

	public AssociateResourceEvent(Context context, Id parent, Id child) {
		super(context);
		this.parent = parent;
		this.child = child;
	}

	public Id getParent() {
		return parent;
	}

	public Id getChild() {
		return child;
	}
}
