package com.ibm.openpages.api.service;

import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.workflow.IWFProcess;
import com.ibm.openpages.api.workflow.IWFProcessDefinition;

/** Stand-in for the host's workflow service: process definitions and starting processes. */
public interface IWorkflowService {

	/** The definition of this name for objects of the type, or null. */
	IWFProcessDefinition getProcessDefinition(String name, Id typeId, boolean flag);

	IWFProcess startProcess(Id definitionId, Id objectId);
}
