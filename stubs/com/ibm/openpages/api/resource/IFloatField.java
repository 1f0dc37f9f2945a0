package com.ibm.openpages.api.resource;

/** Stand-in for the host's number field. */
public interface IFloatField extends IField {

	Double getValue();

	void setValue(Double value);
}
