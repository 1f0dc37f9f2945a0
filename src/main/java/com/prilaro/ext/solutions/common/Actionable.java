package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.resource.IGRCObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An action of a criteria, named by its configuration key, that runs when the criteria's state is
 * its "when" value, and collects the objects it changed for the criteria to save.
 */
public abstract class Actionable {

	private final String name;
	private final Boolean when;
	private final Context context;
	/**
	 * One list for the life of the actionable; getResources hands out this list itself, so
	 * whatever run adds is what the criteria gets to save.
	 */
	private final List<IGRCObject> resources = new ArrayList<IGRCObject>();

	protected Actionable(String name, Boolean when, Context context) {
		this.name = name;
		this.when = when;
		this.context = context;
	}

	public String getName() {
		return name;
	}

	public Context getContext() {
		return context;
	}

	/** The objects this actionable changed; its run adds to them. */
	public List<IGRCObject> getResources() {
		return resources;
	}

	/** Runs the actionable when the criteria's state equals its "when" value. */
	public void run(Boolean state) throws Exception {
		// when must not be null here; a null state never equals it, so the action is then skipped.
		if (when.equals(state)) {
			run();
		}
	}

	public abstract void run() throws Exception;
}
