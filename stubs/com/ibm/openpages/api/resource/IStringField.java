package com.ibm.openpages.api.resource;

/** Stand-in for the host's text field. */
public interface IStringField extends IField {

	String getValue();

	void setValue(String value);
}
