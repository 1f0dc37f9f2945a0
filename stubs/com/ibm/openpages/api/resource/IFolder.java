package com.ibm.openpages.api.resource;

import java.util.List;

/** Stand-in for the host's folder: the objects filed in it. */
public interface IFolder {

	String getName();

	List<IResource> getContainees();
}
