package com.ibm.openpages.api.service;

import com.ibm.openpages.api.metadata.ITypeDefinition;

/** Stand-in for the host's metadata service of the newer API. */
public interface IMetaDataService {

	/** The type of this name; an unknown name is refused. */
	ITypeDefinition getType(String name);
}
