package com.ibm.openpages.api.workflow;

import com.ibm.openpages.api.metadata.Id;

/** Stand-in for the host's workflow process. */
public interface IWFProcess {

	Id getId();
}
