package com.ibm.openpages.api.service;

/** Stand-in for the host's factory of the newer API's services. */
public interface IServiceFactory {

	IConfigurationService createConfigurationService();

	IResourceService createResourceService();

	IMetaDataService createMetaDataService();

	IQueryService createQueryService();

	IApplicationService createApplicationService();

	IWorkflowService createWorkflowService();
}
