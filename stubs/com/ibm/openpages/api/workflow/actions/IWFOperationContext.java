package com.ibm.openpages.api.workflow.actions;

import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.service.IServiceFactory;
import com.ibm.openpages.api.workflow.IWFProcess;
import com.prilaro.sdk.security.Actor;

/** Stand-in for the host's operation context of a workflow action: its object, services, process and user. */
public interface IWFOperationContext {

	/** The object the action runs on, as read when first asked for since the caches were cleared. */
	IGRCObject getResource();

	IServiceFactory getServiceFactory();

	/** The next getResource reads the object again. */
	void flushResourceCache();

	/** The next getResource reads the object again. */
	void clearObjectsCache();

	/** The process the action runs in, or null when it runs outside one. */
	IWFProcess getProcess();

	Actor getUser();
}
