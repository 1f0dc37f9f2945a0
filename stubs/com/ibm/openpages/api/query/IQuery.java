package com.ibm.openpages.api.query;

/** Stand-in for the host's query. */
public interface IQuery {

	/** The rows from this one on. */
	ITabularResultSet fetchRows(int start);
}
