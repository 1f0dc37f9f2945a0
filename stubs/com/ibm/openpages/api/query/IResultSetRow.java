package com.ibm.openpages.api.query;

import com.ibm.openpages.api.resource.IField;

/** Stand-in for the host's query result row: the selected columns as fields. */
public interface IResultSetRow {

	IField getField(int index);
}
