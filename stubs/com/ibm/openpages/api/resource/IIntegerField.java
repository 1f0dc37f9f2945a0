package com.ibm.openpages.api.resource;

/** Stand-in for the host's integer field. */
public interface IIntegerField extends IField {

	Integer getValue();

	void setValue(Integer value);
}
