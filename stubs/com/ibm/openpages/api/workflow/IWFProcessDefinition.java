package com.ibm.openpages.api.workflow;

import com.ibm.openpages.api.metadata.Id;

/** Stand-in for the host's workflow process definition. */
public interface IWFProcessDefinition {

	Id getId();

	String getName();
}
