package com.ibm.openpages.api.service;

import com.ibm.openpages.api.query.IQuery;

/** Stand-in for the host's query service. */
public interface IQueryService {

	IQuery buildQuery(String statement);
}
