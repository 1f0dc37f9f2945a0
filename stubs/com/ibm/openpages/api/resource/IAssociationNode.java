package com.ibm.openpages.api.resource;

import com.ibm.openpages.api.metadata.ITypeDefinition;
import com.ibm.openpages.api.metadata.Id;

/** Stand-in for the host's association node: the id and type of an associated object. */
public interface IAssociationNode {

	Id getId();

	ITypeDefinition getType();
}
