package com.ibm.openpages.api.resource;

import com.ibm.openpages.api.metadata.Id;

/** Stand-in for the host's resource: an object of the store. */
public interface IResource {

	Id getId();

	/** The name, without the ".txt" that the store's object names end in. */
	String getName();

	/** Objects of the store are never folders. */
	boolean isFolder();
}
