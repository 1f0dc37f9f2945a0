package com.ibm.openpages.api.trigger.events;

import com.ibm.openpages.api.Context;

/** Stand-in for the host's trigger event: the context of the operation that raised it. */
public abstract class AbstractEvent {

	private final Context context;

	protected AbstractEvent(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
