/*
 * Reads criteria definitions from the configuration service and hands them on for processing.
 * Every lookup goes through findProperty, which prefixes the BuilderPojo property path. run reads
 * the Groups property and treats each comma-separated group name as another property that lists
 * criteria names. For each criteria it builds a Criteria from its parameters, attaches and
 * refreshes the resource map, then parses its condition expression and actionables with the event
 * handler. The constructor creates the configuration service before any lookup can happen.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.service.IConfigurationService;
import com.ibm.openpages.api.service.IResourceService;
import com.ibm.openpages.api.service.ServiceFactory;

import java.util.Map;
import java.util.TreeMap;

public class SettingsCriteriaBuilder extends CriteriaBuilder {
	private BuilderPojo builderPojo;

	/**
	 *  Service used to read the configuration properties
	 */
	IConfigurationService configService;

	public SettingsCriteriaBuilder(BuilderPojo builderPojo){
		this.setBuilderPojo(builderPojo);
		constructServices();
	}

	/**
	 * Setting up the configService  
	 */
	private void constructServices(){
		this.setConfigService(ServiceFactory.getServiceFactory(this.getBuilderPojo().getContext()).createConfigurationService());
	}

	@Override
	public Criteria build(String name) {
		return new Criteria(name, findAttributes(name));
	}

	private String findProperty(String propertyComplement){
		// For example, property path "/X" with complement "Groups" gives "/X/Groups".
		String nameAsPath=this.getBuilderPojo().getPropertyPath()+"/"+propertyComplement;
		String result = this.getConfigService().getConfigProperties().getProperty(nameAsPath);
		if (result==null)
			LoggerFactory.getLoggerFactory().getLogger().warn(nameAsPath+" has returned no results");
		return result;

	}
	private static final String PARAMETERS = "parameters";
	private Map<String, String> findAttributes(String name) {
		// The TreeMap keeps attribute names sorted, and a parameter without its own property is
		// stored with a null value.
		Map<String,String> attributes = new TreeMap<String, String>();
		// A missing parameters property is handled by findAndSplit and yields no attributes.
		String[] parameters = this.findAndSplit(name+"/"+PARAMETERS,"\\,");
		for (String str : parameters){
			String result;
			attributes.put(str,result=this.findProperty(name+"/"+str));
			LoggerFactory.getLoggerFactory().getLogger().debug("attributes: "+str+" found: "+result);
		}

		return attributes;
	}
	/**
	 * @return the builderPojo
	 */
	public BuilderPojo getBuilderPojo() {
		return builderPojo;
	}
	/**
	 * @param builderPojo the builderPojo to set
	 */
	public void setBuilderPojo(BuilderPojo builderPojo) {
		this.builderPojo = builderPojo;
	}

	
	private static final String GROUPS = "Groups";
	/**
	 * Builds each criteria listed in the configured groups and parses its actionables
	 */
	@Override
	public void run() throws Exception {
		for (String groupName : this.findAndSplit(GROUPS,"\\,")){
			// A new resource service is created for each group and shared by all of that group's
			// criteria.
			IResourceService service = ServiceFactory.getServiceFactory(this.getBuilderPojo().getContext()).createResourceService();
			for (String criteriaName : this.findAndSplit(groupName,"\\,")){
				Criteria criteria=build(criteriaName);
				criteria.setResourcesMap(this.getBuilderPojo().getResourceMap());
				// The resource map is set first, so the refresh works on the map taken from the
				// BuilderPojo.
				criteria.refreshResourcesMap(service);
				criteria.parseActionablesDependingState(this.getBuilderPojo().getContext(), new ConditionExpressionParser(criteria).parse() ,this.getBuilderPojo().getEventHandler());
			}
		}      
	}

	private String[] findAndSplit(String nameToFind, String charToSplit) {
		String groupProperty= this.findProperty(nameToFind);
		if (groupProperty==null) {
			LoggerFactory.getLoggerFactory().getLogger().debug(nameToFind+" has returned nothing in the ConfigService");
			return new String[0];
		}
		// Splitting does not trim, so "A, B" yields "A" and " B", and the second name keeps its
		// leading space.
		return groupProperty.split(charToSplit);
	}

	/**
	 * @return the configService
	 */
	public IConfigurationService getConfigService() {
		return configService;
	}

	/**
	 * @param configService the configService to set
	 */
	public void setConfigService(IConfigurationService configService) {
		this.configService = configService;
	}

}
