package com.ibm.openpages.api.resource;

import com.ibm.openpages.api.metadata.ITypeDefinition;
import com.ibm.openpages.api.metadata.Id;

import java.util.Date;
import java.util.List;

/** Stand-in for the host's object of the newer API: fields, type, parents, children, folder and lock. */
public interface IGRCObject extends IResource {

	/** The field named "Bundle:Field" (or "Bundle.Field"), or null when the type has none such. */
	IField getField(String name);

	/** The field of this field definition id, or null. */
	IField getField(Id fieldId);

	ITypeDefinition getType();

	/** The primary parent's id, or null. */
	Id getPrimaryParent();

	IFolder getParentFolder();

	String getPath();

	Date getCreationDate();

	boolean isLocked();

	/** The parents, as the filter the object was read with lets through. */
	List<IAssociationNode> getParents();

	/** The children, as the filter the object was read with lets through. */
	List<IAssociationNode> getChildren();
}
