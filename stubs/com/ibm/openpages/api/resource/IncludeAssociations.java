package com.ibm.openpages.api.resource;

/** Stand-in for the host's choice of associations read with an object. */
public enum IncludeAssociations {
	NONE, PARENT, CHILD
}
