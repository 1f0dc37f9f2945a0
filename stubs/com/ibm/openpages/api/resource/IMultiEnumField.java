package com.ibm.openpages.api.resource;

import com.ibm.openpages.api.metadata.IEnumValue;

import java.util.List;

/** Stand-in for the host's multi-valued enum field. */
public interface IMultiEnumField extends IField {

	List<IEnumValue> getEnumValues();

	void setEnumValues(List<IEnumValue> values);
}
