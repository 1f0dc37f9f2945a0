package com.ibm.openpages.api.resource;

import java.util.Date;

/** Stand-in for the host's date field. */
public interface IDateField extends IField {

	Date getValue();

	void setValue(Date value);
}
