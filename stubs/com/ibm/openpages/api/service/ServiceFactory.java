package com.ibm.openpages.api.service;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.service.local.ApplicationService;
import com.ibm.openpages.api.service.local.ConfigurationService;
import com.ibm.openpages.api.service.local.MetaDataService;
import com.ibm.openpages.api.service.local.QueryService;
import com.ibm.openpages.api.service.local.ResourceService;
import com.ibm.openpages.api.service.local.WorkflowService;

/** Stand-in for the host's service factory: the newer API's services over the one store, for a context's session. */
public class ServiceFactory implements IServiceFactory {

	private final Context context;

	private ServiceFactory(Context context) {
		this.context = context;
	}

	public static IServiceFactory getServiceFactory(Context context) {
		return new ServiceFactory(context);
	}

	/**
	 * None of these services but the resource service keeps the context. The host's services act
	 * for the context's user, while these read and write the store whatever the session.
	 */
	@Override
	public IConfigurationService createConfigurationService() {
		return new ConfigurationService();
	}

	@Override
	public IResourceService createResourceService() {
		return new ResourceService(context);
	}

	@Override
	public IMetaDataService createMetaDataService() {
		return new MetaDataService();
	}

	@Override
	public IQueryService createQueryService() {
		return new QueryService();
	}

	@Override
	public IApplicationService createApplicationService() {
		return new ApplicationService();
	}

	@Override
	public IWorkflowService createWorkflowService() {
		return new WorkflowService();
	}
}
