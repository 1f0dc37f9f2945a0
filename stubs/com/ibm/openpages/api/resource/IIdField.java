package com.ibm.openpages.api.resource;

import com.ibm.openpages.api.metadata.Id;

/** Stand-in for the host's id column of a query row. */
public interface IIdField extends IField {

	Id getValue();
}
