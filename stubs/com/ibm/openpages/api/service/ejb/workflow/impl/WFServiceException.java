package com.ibm.openpages.api.service.ejb.workflow.impl;

import java.util.List;

/** Stand-in for the host's workflow service exception: its message is the first parameter, or the code. */
public class WFServiceException extends Exception {

	public WFServiceException(int code, List<Object> params, Throwable cause) {
		super(params == null || params.isEmpty() ? "Workflow error " + code : String.valueOf(params.get(0)), cause);
	}
}
