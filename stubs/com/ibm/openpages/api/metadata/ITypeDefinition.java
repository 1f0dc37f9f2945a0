package com.ibm.openpages.api.metadata;

/** Stand-in for the host's object type definition. */
public interface ITypeDefinition {

	Id getId();

	String getName();

	/** The field named "Bundle:Field" (or "Bundle.Field"), or null. */
	IFieldDefinition getField(String name);
}
