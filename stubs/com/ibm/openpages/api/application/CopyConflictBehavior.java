package com.ibm.openpages.api.application;

/** Stand-in for the host's choice when a copy's name is taken: CREATECOPYOF names it "Copy of ...". */
public enum CopyConflictBehavior {
	CREATECOPYOF
}
