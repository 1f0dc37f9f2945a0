package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.ext.solutions.common.SolutionsObjectSearchUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSummary;

import java.util.List;
import java.util.Map;

/**
 * Base for trigger actions that, for each triggering resource, finds resources of a configured
 * content type along the association chain and passes them to processAssociatedResources.
 */
public abstract class AbstractAssociatedResourceTriggerAction extends AbstractResourceTriggerAction {

	private static final String ATTR_ASSOCIATED_CONTENT_TYPE = "associated.content.type";

	private static final String ATTR_TOP_DOWN = "top.down";

	private static final String ATTR_PRIMARY_ASSOCIATIONS = "use.primary.associations";


	public AbstractAssociatedResourceTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
	}

	/**
	 * Processes the resources by looking for associated resources
	 * 
	 * @param resources
	 *            the resources, that need processing
	 */
	@Override
	protected void processResources(List<Resource> resources) throws Exception {
		for (Resource resource : resources) {
			// Extract the attributes
			String targetContentType = getGoodActionAttribute(ATTR_ASSOCIATED_CONTENT_TYPE);
			String topDownString = getGoodActionAttribute(ATTR_TOP_DOWN);
			// Only a case-insensitive "false" turns top-down search off; any other value,
			// including a typo, leaves it on.
			boolean topDown = true;
			if (topDownString.equalsIgnoreCase("false"))
				topDown = false;
			String usePrimaryString = getGoodActionAttribute(ATTR_PRIMARY_ASSOCIATIONS);
			// Same rule as top.down: only "false" disables primary-association-only search.
			boolean usePrimary = true;
			if (usePrimaryString.equalsIgnoreCase("false"))
				usePrimary = false;

			ResourceId resourceId = resource.getResourceId();

			// The root content type is taken from the resource itself, so only the target type
			// needs configuring.
			List<ResourceSummary> associatedResources = this.getAssociations(resourceId, resource.getContentTypeId(), targetContentType, topDown, usePrimary);

			// Called once per resource, even when the association list is empty; subclasses must
			// handle an empty list.
			processAssociatedResources(associatedResources, resource);
		}

	}


	/**
	 * Processes the associated resources
	 * 
	 * @param associatedResources
	 *            the associated resources that were found
	 * @param resource
	 *            the original resource, the associated resources were looked for
	 * @throws Exception
	 */
	protected abstract void processAssociatedResources(List<ResourceSummary> associatedResources, Resource resource) throws Exception;


	/**
	 * Returns a property accessed by the given attribute name for the given parent resource summary
	 * 
	 * @param attributeName
	 *            an attribute configured within the trigger defining path to a property
	 * @param parentsummary
	 *            a resource summary related to the resource property should be returned for.
	 * @return the property accessed by the attribute specified for the given parent resource summary..
	 * @throws Exception
	 *             if anything goes wrong
	 */
	public Property getPropertyByPathAttribute(String attributeName, ResourceSummary parentsummary) throws Exception {
		// Loads the full resource for the summary before resolving the path, which costs one
		// repository read per call.
		return this.getPropertyByPathAttribute(attributeName, this.getResource(parentsummary.getResourceId()));
	}


	/**
	 * Convenience function for finding associated resources
	 * 
	 * @param resourceId
	 *            the id of the resource to work on
	 * @param rootContentTypeString
	 *            the content type of the root resource
	 * @param targetContentTypeString
	 *            the content type of the resource that should be found in the chain of associations
	 * @param topDown
	 *            if true, will look for associated resources of the type specified going down in the associations
	 * @param usePrimaryAssociations
	 *            if true, will only look for objects associated via primary associations
	 * @return a List of ResourceSummaries that meet the selection criteria
	 * @throws Exception
	 */
	public List<ResourceSummary> getAssociations(ResourceId resourceId, String rootContentTypeString, String targetContentTypeString, boolean topDown,
			boolean usePrimaryAssociations) throws Exception {
		MetaDataService metaDataService = getOpenpagesSession().getMetaDataService();
		// Both content type names are resolved through the metadata service before the search.
		return this.getAssociations(resourceId, metaDataService.getContentTypeId(rootContentTypeString), metaDataService.getContentTypeId(targetContentTypeString),
				topDown, usePrimaryAssociations);
	}


	/**
	 * Convenience function for finding associated resources
	 * 
	 * @param resourceId
	 *            the id of the resource to work on
	 * @param rootContentTypeId
	 *            the content type of the root resource
	 * @param targetContentTypeString
	 *            the content type of the resource that should be found in the chain of associations
	 * @param topDown
	 *            if true, will look for associated resources of the type specified going down in the associations
	 * @param usePrimaryAssociations
	 *            if true, will only look for objects associated via primary associations
	 * @return a List of ResourceSummaries that meet the selection criteria
	 * @throws Exception
	 */
	public List<ResourceSummary> getAssociations(ResourceId resourceId, ContentTypeId rootContentTypeId, String targetContentTypeString, boolean topDown,
			boolean usePrimaryAssociations) throws Exception {
		MetaDataService metaDataService = getOpenpagesSession().getMetaDataService();
		// Only the target type name needs resolving here; the root id is used as given.
		return this.getAssociations(resourceId, rootContentTypeId, metaDataService.getContentTypeId(targetContentTypeString), topDown, usePrimaryAssociations);
	}


	/**
	 * Convenience function for finding associated resources
	 * 
	 * @param resourceId
	 *            the id of the resource to work on
	 * @param rootContentTypeString
	 *            the content type of the root resource
	 * @param targetContentTypeId
	 *            the content type of the resource that should be found in the chain of associations
	 * @param topDown
	 *            if true, will look for associated resources of the type specified going down in the associations
	 * @param usePrimaryAssociations
	 *            if true, will only look for objects associated via primary associations
	 * @return a List of ResourceSummaries that meet the selection criteria
	 * @throws Exception
	 */
	public List<ResourceSummary> getAssociations(ResourceId resourceId, String rootContentTypeString, ContentTypeId targetContentTypeId, boolean topDown,
			boolean usePrimaryAssociations) throws Exception {
		MetaDataService metaDataService = getOpenpagesSession().getMetaDataService();
		// Only the root type name needs resolving here; the target id is used as given.
		return this.getAssociations(resourceId, metaDataService.getContentTypeId(rootContentTypeString), targetContentTypeId, topDown, usePrimaryAssociations);
	}


	/**
	 * Convenience function for finding associated resources
	 * 
	 * @param resourceId
	 *            the id of the resource to work on
	 * @param rootContentTypeId
	 *            the content type of the root resource
	 * @param targetContentTypeId
	 *            the content type of the resource that should be found in the chain of associations
	 * @param topDown
	 *            if true, will look for associated resources of the type specified going down in the associations
	 * @param usePrimaryAssociations
	 *            if true, will only look for objects associated via primary associations
	 * @return a List of ResourceSummaries that meet the selection criteria
	 * @throws Exception
	 */
	public List<ResourceSummary> getAssociations(ResourceId resourceId, ContentTypeId rootContentTypeId, ContentTypeId targetContentTypeId, boolean topDown,
			boolean usePrimaryAssociations) throws Exception {

		// All getAssociations overloads end here; the search itself runs in
		// SolutionsObjectSearchUtil with this session.
		return SolutionsObjectSearchUtil.getAssociations(resourceId, rootContentTypeId, targetContentTypeId, topDown, usePrimaryAssociations, getOpenpagesSession());

	}

}
