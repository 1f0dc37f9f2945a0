package com.ibm.openpages.api.workflow.actions;

/** Stand-in for the host's custom property of a workflow action: a name and its text. */
public interface IWFCustomProperty {

	String getName();

	String getValue();
}
