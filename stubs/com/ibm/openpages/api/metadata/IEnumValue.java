package com.ibm.openpages.api.metadata;

/** Stand-in for the host's value of an enumerated field. */
public interface IEnumValue {

	String getName();
}
