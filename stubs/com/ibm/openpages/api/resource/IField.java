package com.ibm.openpages.api.resource;

import com.ibm.openpages.api.metadata.DataType;
import com.ibm.openpages.api.metadata.IFieldDefinition;
import com.ibm.openpages.api.metadata.Id;

/** Stand-in for the host's field value of an object. */
public interface IField {

	/** The field definition's id. */
	Id getId();

	String getName();

	DataType getDataType();

	IFieldDefinition getFieldDefinition();
}
