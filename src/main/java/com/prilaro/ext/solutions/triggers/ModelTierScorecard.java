/*
 * Event handler that, when a model scorecard is updated or attached to a model, gathers the
 * scorecard, its MRG preference and its model, then hands them to a configuration-driven
 * CriteriaBuilder. Each handleEvent first calls setVariables to build the services from the event
 * context, because every helper reads them through the getters. The preference is found by
 * searching the scorecard's own Preference children and then, depth first, those of its parents. A
 * missing preference or model is reported through throwException. The three objects reach the
 * builder in the shared resourceMap under the keys modelScorecard, preference and model.
 */
package com.prilaro.ext.solutions.triggers;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.metadata.ITypeDefinition;
import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.query.IQuery;
import com.ibm.openpages.api.query.IResultSetRow;
import com.ibm.openpages.api.query.ITabularResultSet;
import com.ibm.openpages.api.resource.GRCObjectFilter;
import com.ibm.openpages.api.resource.IAssociationNode;
import com.ibm.openpages.api.resource.IEnumField;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.resource.IIdField;
import com.ibm.openpages.api.resource.IncludeAssociations;
import com.ibm.openpages.api.service.IConfigurationService;
import com.ibm.openpages.api.service.IMetaDataService;
import com.ibm.openpages.api.service.IQueryService;
import com.ibm.openpages.api.service.IResourceService;
import com.ibm.openpages.api.service.ServiceFactory;
import com.ibm.openpages.api.trigger.events.AbstractEvent;
import com.ibm.openpages.api.trigger.events.AssociateResourceEvent;
import com.ibm.openpages.api.trigger.events.UpdateResourceEvent;
import com.ibm.openpages.api.trigger.ext.DefaultEventHandler;
import com.prilaro.ext.solutions.common.BuilderPojo;
import com.prilaro.ext.solutions.common.CriteriaBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelTierScorecard extends DefaultEventHandler {
	/**
	 * Key of the localized message text used for every not-found error in this handler, including
	 * the missing-model case in findModel.
	 */
	private static final String NOPREFERENCEFOUND = "com.prilaro.orm.trigger.exception.preference.record.missing";
	IQueryService queryService;
	IResourceService resourceService;
	IConfigurationService configurationService;
	IMetaDataService metaDataService;
	Context context;
	/**
	 * Instance-level map handed to BuilderPojo; each event overwrites the same three keys rather
	 * than clearing the map.
	 */
	Map<String, IGRCObject> resourceMap = new HashMap<String, IGRCObject>();

	/**
	 * Handles an update of the scorecard itself: the event resource is the scorecard, and the
	 * model is looked up as its first Model parent rather than taken from the event.
	 */
	@Override
	public boolean handleEvent(UpdateResourceEvent event) {
			LoggerFactory.getLoggerFactory().getLogger().debug("event: ");
			setVariables(event);
			IGRCObject modelScorecard = (IGRCObject)event.getResource();
			// The search starts from the scorecard's own id, so a Preference directly under the
			// scorecard wins over any found higher up.
			Id preferenceId = searchForPreference(modelScorecard.getId());
			LoggerFactory.getLoggerFactory().getLogger().debug("preference found: " + preferenceId);
			if(preferenceId==null) {
				throwException(
						getConfigurationService().getLocalizedApplicationText(NOPREFERENCEFOUND),
						Collections.emptyList(), null, getContext());
			}
			IGRCObject preference = getResourceService().getGRCObject(preferenceId);
			getResourceMap().put("modelScorecard", modelScorecard);
			LoggerFactory.getLoggerFactory().getLogger().debug("ModelScoreCard: " + modelScorecard);
			getResourceMap().put("preference", preference);
			LoggerFactory.getLoggerFactory().getLogger().debug("preference: " + preference);
			IGRCObject model;
			getResourceMap().put("model", model = findModel(modelScorecard.getId()));
			LoggerFactory.getLoggerFactory().getLogger().debug("model: " + model);
			try {
				// proceed runs only after all three map entries are set; any exception from the
				// builder is reported through throwException with its message, and the handler
				// returns false.
				this.proceed();
				return true;
			} catch (Exception e) {
				this.throwException((e != null) ? e.getMessage() : "e is null", Collections.emptyList(), e,
						event.getContext());
				return false;
			}
		}

	/**
	 * Handles an association event where the child is the scorecard and the parent is taken as the
	 * model; ModelTierScorecardRule accepts only a ModelScorecard child under a Model parent.
	 */
	public boolean handleEvent(AssociateResourceEvent event) {
			setVariables(event);
			// We need an Id from the child
			IGRCObject modelScorecard = getResourceService().getGRCObject(event.getChild());
			Id preferenceId = searchForPreference(modelScorecard.getId());
			if(preferenceId==null) {
				throwException(
						getConfigurationService().getLocalizedApplicationText(NOPREFERENCEFOUND),
						Collections.emptyList(), null, getContext());
			}
			IGRCObject preference = getResourceService().getGRCObject(preferenceId);
			getResourceMap().put("modelScorecard", modelScorecard);
			getResourceMap().put("preference", preference);
			// Unlike the update path, no parent lookup is made here, so the model is whatever
			// object the event reports as the parent.
			getResourceMap().put("model", getResourceService().getGRCObject(event.getParent()));

			try {
				this.proceed();
				return true;
			} catch (Exception e) {
				this.throwException((e != null) ? e.getMessage() : "e is null", Collections.emptyList(), e,
						event.getContext());
				return false;
			}
	}

	/**
	 * Returns the first Model parent of the given object in the current reporting period.
	 */
	private IGRCObject findModel(Id id) {
		Id modelId = findParent(id, "Model");
		if(modelId==null) {
			throwException(
					getConfigurationService().getLocalizedApplicationText(NOPREFERENCEFOUND),
					Collections.emptyList(), null, getContext());
		}
		return getResourceService().getGRCObject(modelId);
	}

	private void proceed() throws Exception {
		// configPath comes from the handler's configured attributes; the builder receives the
		// context, this handler and the live resourceMap, so the map must be filled before this
		// call.
		BuilderPojo builderPojo = new BuilderPojo((String)this.getAttributes().get("configPath"), context, this, this.getResourceMap());
		CriteriaBuilder criteriaBuilder = CriteriaBuilder.getInstance(builderPojo);
		criteriaBuilder.run();
	}

	/**
	 * Creates fresh services from the event's context on every event; all helpers depend on these
	 * fields being set first.
	 */
	private void setVariables(AbstractEvent event) {
		setQueryService(ServiceFactory.getServiceFactory(event.getContext()).createQueryService());
		setResourceService(ServiceFactory.getServiceFactory(event.getContext()).createResourceService());
		setConfigurationService(ServiceFactory.getServiceFactory(event.getContext()).createConfigurationService());
		setMetaDataService(ServiceFactory.getServiceFactory(event.getContext()).createMetaDataService());
		setContext(event.getContext());
	}

	/**
	 * Resolves a preference through the reporting hierarchy: it queries the first business entity
	 * above the scorecard, then climbs that entity's SOXBusEntity parents. It returns null when
	 * the query finds no entity and reports through throwException when the climb finds no
	 * preference.
	 */
	private IGRCObject findPreference(IGRCObject modelScorecard) {
		IIdField businessEntityId = this.findFirstBusinessEntityFromModelScorecard(modelScorecard);

		if(businessEntityId==null)
			return null;
		IGRCObject preference = findPreferenceByBusinessEntityId(businessEntityId.getValue());
		LoggerFactory.getLoggerFactory().getLogger().debug("businessEntityId " + businessEntityId.getValue());
		if(preference==null) {
			List<Object> parameters = new ArrayList<Object>();
			parameters.add("ModelScorecard: "+modelScorecard.getId().toString()+ " - " + modelScorecard.getName());
			this.throwException(
					getConfigurationService().getLocalizedApplicationText(NOPREFERENCEFOUND),
					parameters, null, getContext());
		}
		return preference;
	}

	private IGRCObject findPreferenceByBusinessEntityId(Id businessEntityId) {
		LoggerFactory.getLoggerFactory().getLogger().debug(" working on SOXBusEntity: "+businessEntityId);
		Id preferenceId = null;
		Id parentBusinessEntityId;
		// A null id yields null. Otherwise the entity's own MRG preference is tried, then the
		// method recurses on its first SOXBusEntity parent; for example, entity A with none and
		// parent B with one returns B's preference, and reaching the top of the chain with none
		// gives null.
		if(businessEntityId!=null) {
			preferenceId = findPreferenceHere(businessEntityId);
			if(preferenceId==null) {
				if((parentBusinessEntityId = findParent(businessEntityId,"SOXBusEntity"))!=null) {
					return findPreferenceByBusinessEntityId(parentBusinessEntityId);
				}
			}
		}
		return (preferenceId!=null)?getResourceService().getGRCObject(preferenceId):null;
	}

	// Looks for a preference on the object itself, then recursively on all of its parents
	private Id searchForPreference(Id businessEntityId) {
		Id preferenceId = findPreferenceHere(businessEntityId);
		if(preferenceId!=null)
			return preferenceId;
		// All parent types are considered, in the order the parent list returns them; the first
		// branch that yields a preference stops the loop, so an earlier parent's ancestors win
		// over later parents.
		List<IAssociationNode> nodes = findAnyParent(businessEntityId);
		for(IAssociationNode node:nodes) {
			if((preferenceId = searchForPreference(node.getId()))!=null)
				break;
		}
		LoggerFactory.getLoggerFactory().getLogger().debug(" returning: "+preferenceId);
		return preferenceId;
	}

	private List<IAssociationNode> findAnyParent(Id businessEntityId) {
		// Parents are read for the current reporting period, with no type filter.
		GRCObjectFilter filter = new GRCObjectFilter(getConfigurationService().getCurrentReportingPeriod());
		filter.getAssociationFilter().setIncludeAssociations(IncludeAssociations.PARENT);
		return getResourceService().getGRCObject(businessEntityId, filter).getParents();
	}

	private Id findParent(Id grcId, String typeName) {
		GRCObjectFilter filter = new GRCObjectFilter(getConfigurationService().getCurrentReportingPeriod());
		filter.getAssociationFilter().setIncludeAssociations(IncludeAssociations.PARENT);
		filter.getAssociationFilter().setTypeFilters(new ITypeDefinition[] {
				getMetaDataService().getType(typeName)
		});
		List<IAssociationNode> result = getResourceService().getGRCObject(grcId, filter).getParents();
		// Only the first matching parent is used when several exist; an empty list gives null.
		return (!result.isEmpty())?result.get(0).getId():null;
	}

	private Id findPreferenceHere(Id businessEntityId) {
		LoggerFactory.getLoggerFactory().getLogger().debug("Looking preference on : "+businessEntityId);
		GRCObjectFilter filter = new GRCObjectFilter(getConfigurationService().getCurrentReportingPeriod());
		// Only Preference-type children in the current reporting period are listed; each is then
		// loaded in full to read its type field.
		filter.getAssociationFilter().setIncludeAssociations(IncludeAssociations.CHILD);
		filter.getAssociationFilter().setTypeFilters(new ITypeDefinition[] {
				getMetaDataService().getType("Preference")
		});
		List<IAssociationNode> preferences = getResourceService().getGRCObject(businessEntityId, filter).getChildren();
		LoggerFactory.getLoggerFactory().getLogger().debug("Preferences: "+preferences.size());
		for(IAssociationNode preferenceNode:preferences) {
			IGRCObject preference = getResourceService().getGRCObject(preferenceNode.getId());
			IEnumField field = (IEnumField)preference.getField("OPSS-Pref:Preference Type");
			// A preference with no type selected is skipped, so getName is never called on a null
			// value.
			if(field.getEnumValue()==null)
				continue;
			LoggerFactory.getLoggerFactory().getLogger().debug(field.getEnumValue().getName());
			// The first child whose type name is exactly MRG is returned; later matches are
			// ignored, and null means none matched.
			if(field.getEnumValue().getName().equals("MRG"))
				return preference.getId();
		}
		return null;
	}

	private IIdField findFirstBusinessEntityFromModelScorecard(IGRCObject modelScoreCard) {
		String queryStatement = buildFirstQuery(modelScoreCard.getId());
		IQuery businessEntitiesQuery = getQueryService().buildQuery(queryStatement);
		// fetchRows(0) starts at the first row; only that row is read, and its first column, the
		// SOXBusEntity resource id, is returned as an id field.
		ITabularResultSet rows = businessEntitiesQuery.fetchRows(0);
		if (rows.iterator().hasNext()) {
			IResultSetRow row = rows.iterator().next();
			LoggerFactory.getLoggerFactory().getLogger().debug(row.getField(0));
			return (IIdField)row.getField(0);
		} else {
			LoggerFactory.getLoggerFactory().getLogger().debug("There is no result");
			return null;
		}
	}

	private String buildFirstQuery(Id id) {
		// The query walks from the scorecard up through Model and Desk to SOXBusEntity, each JOIN
		// ON CHILD linking a type to its child, and is restricted to one scorecard by resource id.
		// Column 0 of the result is the SOXBusEntity Resource ID that the caller reads.
		String result = "SELECT [SOXBusEntity].[Resource ID]\n";
		result = result + "FROM [ModelScorecard]"+"\n";
		result = result + "JOIN [Model] ON CHILD ([ModelScorecard])"+"\n";
		result = result + "JOIN [Desk] ON CHILD ([Model])"+"\n";
		result = result + "JOIN [SOXBusEntity] ON CHILD ([Desk])"+"\n";
		result = result + "WHERE [ModelScorecard].[Resource ID]="+id.toString();
		LoggerFactory.getLoggerFactory().getLogger().debug(result);
		return result;
	}

	public IQueryService getQueryService() {
		return queryService;
	}

	public void setQueryService(IQueryService queryService) {
		this.queryService = queryService;
	}

	public IResourceService getResourceService() {
		return resourceService;
	}

	public void setResourceService(IResourceService resourceService) {
		this.resourceService = resourceService;
	}

	public IConfigurationService getConfigurationService() {
		return configurationService;
	}

	public void setConfigurationService(IConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	public IMetaDataService getMetaDataService() {
		return metaDataService;
	}

	public void setMetaDataService(IMetaDataService metaDataService) {
		this.metaDataService = metaDataService;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Returns the field itself, so callers share and can change the entries the builder sees.
	 */
	public Map<String, IGRCObject> getResourceMap() {
		return resourceMap;
	}


}
