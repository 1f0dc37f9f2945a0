package com.ibm.openpages.api.application;

import com.ibm.openpages.api.metadata.Id;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host's copy options: with children or not, name clashes, names of the copies. */
public class CopyObjectOptions {

	private boolean includeChildren = true;
	private CopyConflictBehavior conflictBehavior;
	private final Map<Id, String> nameOverrides = new HashMap<Id, String>();

	public static CopyObjectOptions getDefaultOptions() {
		return new CopyObjectOptions();
	}

	public boolean isIncludeChildren() {
		return includeChildren;
	}

	public void setIncludeChildren(boolean includeChildren) {
		this.includeChildren = includeChildren;
	}

	/** Null: a copy whose name is taken is refused. */
	public CopyConflictBehavior getConflictBehavior() {
		return conflictBehavior;
	}

	public void setConflictBehavior(CopyConflictBehavior conflictBehavior) {
		this.conflictBehavior = conflictBehavior;
	}

	/** The name of the copy of an object, by the object's id (the store's names end in ".txt"). */
	public Map<Id, String> getNameOverrides() {
		return nameOverrides;
	}
}
