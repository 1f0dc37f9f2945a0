package com.ibm.openpages.api.query;

/** Stand-in for the host's query result: its rows. */
public interface ITabularResultSet extends Iterable<IResultSetRow> {
}
