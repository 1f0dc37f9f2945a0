package com.ibm.openpages.api.metadata;

import java.util.List;

/** Stand-in for the host's field definition: its id and enum values. */
public interface IFieldDefinition {

	Id getId();

	List<IEnumValue> getEnumValues();

	/** The enum value of this name, or null. */
	IEnumValue getEnumValue(String name);
}
