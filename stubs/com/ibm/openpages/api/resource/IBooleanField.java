package com.ibm.openpages.api.resource;

/** Stand-in for the host's yes/no field (the store has none). */
public interface IBooleanField extends IField {

	Boolean getValue();

	void setValue(Boolean value);
}
