package com.ibm.openpages.api.resource;

import com.ibm.openpages.api.metadata.IEnumValue;

/** Stand-in for the host's enum field. */
public interface IEnumField extends IField {

	IEnumValue getEnumValue();

	void setEnumValue(IEnumValue value);
}
