package com.prilaro.ext.solutions.common;

import com.prilaro.apps.common.objecttype.GRCObjectType;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.apps.service.util.ObjectTypeUtil;
import com.prilaro.apps.service.util.ObjectUtil;
import com.prilaro.sdk.OpenpagesServiceException;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.OpenpagesSessionException;
import com.prilaro.sdk.common.InvalidArgumentException;
import com.prilaro.sdk.common.MaxSizeLimitExceededException;
import com.prilaro.sdk.i18n.LocaleNotFoundException;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeAssociationPath;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.ContentTypeNotFoundException;
import com.prilaro.sdk.metadata.ContentTypeSummary;
import com.prilaro.sdk.metadata.HierarchyType;
import com.prilaro.sdk.metadata.HierarchyTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.MetadataCache;
import com.prilaro.sdk.repository.AccessDeniedException;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.LabelId;
import com.prilaro.sdk.repository.NodeListOptions;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceNode;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.repository.SetId;
import com.prilaro.sdk.repository.SetNotFoundException;
import com.prilaro.sdk.search.ContentTypeCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Class used to retrieve resource associations
 * 
 *
 */
public class AssociationUtil {

	private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
	private static final String SETTINGS_SUBFOLDER_SPECIAL_FIELDS = "/OpenPages/Applications/GRCM/Special Object Fields/";
	private static final String SETTINGS_STATUS_FIELD_SUFFIX = " Status Field";
	private static final String SETTINGS_ASSIGNEE_FIELD_SUFFIX = " Assignee Field";

	/**
	 * Get child resources
	 * 
	 * @param _rs
	 *            OpenPages RepositoryService
	 * @param _ms
	 *            OpenPages MetaDataService
	 * @param parent
	 *            Resource
	 * @param childContentTypeId
	 *            ContentTypeId
	 * @param usePrimary
	 *            whether only primary associations are honored
	 * @return List of Resources
	 */
	public static List<Resource> getChildResources(
			RepositoryService _rs, 
			MetaDataService _ms,
			Resource parent,
			ContentTypeId childContentTypeId, 
			final boolean usePrimary) {

		logger.debug(AssociationUtil.class.getName() +  " Entry : getChildObjects : Resource " + parent.getName());
		
		List<Resource> childList = new ArrayList<Resource>();
		HierFindResourceOptions findOptions = null;
		ResourceSet resourceSet = null;
		
		try {
			// Every lookup in this class runs against the default SOX project set, so the
			// hierarchy type and set id below both come from it.
			resourceSet = _rs.getSet("SOX.ProjectDefault");
			
			Map<ContentTypeId, ContentTypeCriteria> ctCriteriaMap = new HashMap<ContentTypeId, ContentTypeCriteria>();
			
			//create a content type criteria for the root content type
			ContentType rootContentType = _ms.getContentType(parent.getContentTypeId());
			ContentTypeId rootContentTypeId = rootContentType.getContentTypeId();
			ContentTypeCriteria rootCtCriteria = new ContentTypeCriteria(rootContentTypeId);
			ctCriteriaMap.put(rootContentTypeId, rootCtCriteria);
			
			//Get the association paths between root and target
			@SuppressWarnings("deprecation")
			HierarchyType hierType = _ms.getHierarchyType(resourceSet.getHierarchyType());
			HierarchyTypeId hierTypeId = hierType.getHierarchyTypeId();
			int relationType = 1;
			// Paths are fetched top-down from the parent's type to the child type, with a depth
			// limit large enough to act as unbounded; the same limit is passed to setLevel below.
			List<ContentTypeAssociationPath> associationPaths = _ms.getContentTypeAssociationPaths(hierTypeId, rootContentTypeId, childContentTypeId,relationType,true,999999999);
			
			//for each content type in each path, create a ContentTypeCriteria
			for(ContentTypeAssociationPath associationPath : associationPaths) {
				List<ContentTypeId> ctIds = associationPath.getAssociationPath();
				for(ContentTypeId ctId : ctIds) {
					// A content type shared by several paths gets only one criteria, so the search
					// receives each type once.
					if(ctCriteriaMap.get(ctId) == null) {
						ContentTypeCriteria ctCriteria = new ContentTypeCriteria(ctId);
						ctCriteriaMap.put(ctId,  ctCriteria);
					}
				}
			}
			
			//set andOr on the child content type to OR
			int condFlag = 2;
			// The child type is always the last step of any returned path, so it is in the map
			// when paths exist; with no paths only the root is mapped and this throws, which the
			// outer catch logs before an empty list is returned.
			ctCriteriaMap.get(childContentTypeId).setAndOr(condFlag);
			
			//Initialize search options
			findOptions = new HierFindResourceOptions();
			findOptions.setSetId(resourceSet.getSetId());
			findOptions.setIsTopDown(true);
			findOptions.setIncludeCustomProperties(true);
			findOptions.setHonorPrimaryAssociation(usePrimary);
			findOptions.setScopeResourceId(parent.getResourceId());
			findOptions.setIncludeVersion(true);
			findOptions.setLevel(999999999);
			findOptions.setReturnType(childContentTypeId);
			
			//add content type criteria to search options
			for (ContentTypeCriteria ctCriteria : ctCriteriaMap.values()) {
				if (ctCriteria != null) {
					findOptions.addCriteria(ctCriteria);
				}
			}

			//Perform the search and return the child
			try {
				// A failed search is logged and the empty list built above is returned, so callers
				// cannot tell "no children" from an error.
				childList = _rs.findResources(findOptions);
			}
			catch(Exception ex) {
				logger.error(AssociationUtil.class.getName() + " ERROR: Suppressing the error in getting the child object " + ex);
			}
		} catch (Exception ex) {
			// Errors in set, metadata or path lookup are also swallowed; this method never throws
			// for them.
			logger.error(AssociationUtil.class.getName() + " ERROR: Suppressing the error in getting the child object " + ex);
		}
		
		logger.debug(AssociationUtil.class.getName() +  " Exit : getChildObjects ");
		return childList;
	}
	
	/**
	 * Get parent resources
	 * 
	 * @param _rs
	 *            OpenPages RepositoryService
	 * @param _ms
	 *            OpenPages MetaDataService
	 * @param sourceResource
	 *            Resource
	 * @param content
	 *            name of the parent content type
	 * @param honorPrimaryAssociation
	 *            whether only primary associations are honored
	 * @return List of Resources
	 * @throws Exception
	 */
	public static List<Resource> getParentObjects(
			RepositoryService _rs, 
			MetaDataService _ms,
			Resource sourceResource,
			String content,
			final boolean honorPrimaryAssociation) throws Exception {

		logger.debug(AssociationUtil.class.getName() +  " Entry : getParentObjects : Resource " + sourceResource.getName());
		HierFindResourceOptions findOptions = null;
		ResourceSet resourceSet = null;
		List<Resource> resourceList = new ArrayList<Resource>();

		try {
			ContentTypeId targetContentTypeId = _ms.getContentTypeId(content);
			resourceSet = _rs.getSet("SOX.ProjectDefault");
			
			Map<ContentTypeId, ContentTypeCriteria> ctCriteriaMap = new HashMap<ContentTypeId, ContentTypeCriteria>();
			
			//create a content type criteria for the root content type
			ContentType rootContentType = _ms.getContentType(sourceResource.getContentTypeId());
			ContentTypeId rootContentTypeId = rootContentType.getContentTypeId();
			ContentTypeCriteria rootCtCriteria = new ContentTypeCriteria(rootContentTypeId);
			ctCriteriaMap.put(rootContentTypeId, rootCtCriteria);
			
			//Get the association paths between root and target
			@SuppressWarnings("deprecation")
			HierarchyType hierType = _ms.getHierarchyType(resourceSet.getHierarchyType());
			HierarchyTypeId hierTypeId = hierType.getHierarchyTypeId();
			int relationType = 1;
			// The same path search as in getChildResources, but with false in place of true so
			// that it runs from the source up towards the parent type.
			List<ContentTypeAssociationPath> associationPaths = _ms.getContentTypeAssociationPaths(hierTypeId, rootContentTypeId, targetContentTypeId,relationType,false,999999999);
			
			//for each content type in each path, create a ContentTypeCriteria
			for(ContentTypeAssociationPath associationPath : associationPaths) {
				List<ContentTypeId> ctIds = associationPath.getAssociationPath();
				for(ContentTypeId ctId : ctIds) {
					if(ctCriteriaMap.get(ctId) == null) {
						ContentTypeCriteria ctCriteria = new ContentTypeCriteria(ctId);
						ctCriteriaMap.put(ctId,  ctCriteria);
					}
				}
			}
			
			//set andOr on the target content type to OR
			int condFlag = 2;
			// With no path to the parent type this is null and throws; unlike getChildResources,
			// the error is logged and rethrown to the caller.
			ctCriteriaMap.get(targetContentTypeId).setAndOr(condFlag);
			
			//Initialize search options
			findOptions = new HierFindResourceOptions();
			findOptions.setSetId(resourceSet.getSetId());
			findOptions.setIsTopDown(false);
			findOptions.setIncludeCustomProperties(true);
			findOptions.setHonorPrimaryAssociation(honorPrimaryAssociation);
			findOptions.setScopeResourceId(sourceResource.getResourceId());
			findOptions.setIncludeVersion(true);
			// Lock information is requested here but not in the child search.
			findOptions.setIncludeLocks(true);
			findOptions.setLevel(999999999);
			findOptions.setReturnType(targetContentTypeId);
			
			//add content type criteria to search options
			for (ContentTypeCriteria ctCriteria : ctCriteriaMap.values()) {
				if (ctCriteria != null) {
					findOptions.addCriteria(ctCriteria);
				}
			}

			//Perform the search and return the object
			resourceList = _rs.findResources(findOptions);
		}
		catch (Exception ex) {
			// The exception is rethrown after logging, so callers of this method must handle
			// failures themselves.
			logger.error(AssociationUtil.class.getName() + " getParentObjects : Error in getting the primary object ", ex);
			throw ex;
		}

		logger.debug(AssociationUtil.class.getName() + " Exit : getParentObjects ");
		
		return resourceList;
	}


	public static Resource getPreference(SetId setId, Resource resource, MetaDataService _ms, RepositoryService _rs) throws Exception {
		
		NodeListOptions nodeOptions = new NodeListOptions();	
		
		// Both node lookups are tied to the "Current Reporting Period" label, and getLabel is
		// called again on every recursive step.
		LabelId labelId = _rs.getLabel("Current Reporting Period").getLabelId();
		nodeOptions.setBottomUp();
		nodeOptions.setIncludePrimaryOnly(true);
		nodeOptions.setLabelId(labelId);
		nodeOptions.setIncludeCustomProperties(true);
		nodeOptions.includeContentType(_ms.getContentTypeId("SOXBusEntity"));

		// Returns null when neither the resource nor any primary ancestor carries an active
		// preference.
		ResourceNode pref = getPrimaryPreference(setId, resource, nodeOptions, _ms, _rs);
		
		return pref != null ? pref.getResource() : null;
	}
	
	/*
	 * Get the active preference of the resource, or else walk up its primary parents
	 */
	public static ResourceNode getPrimaryPreference(SetId setId, Resource resource, NodeListOptions nodeOptions, MetaDataService _ms, RepositoryService _rs) throws Exception {
		
		if (resource != null) {

			// The bottom-up options from the caller make the associations of r the primary
			// ancestor nodes that the fallback walk uses.
			ResourceNode r = _rs.getNodes(setId, resource.getResourceId(), nodeOptions);
			ArrayList<ResourceNode> nodes = new ArrayList<ResourceNode>(r.getAssociations());
			
			logger.debug("getPrimaryParentPreference Check for preference on current entity");
			logger.debug("getPrimaryParentPreference found primary parent entity: :" + r.getResource().getName());

			NodeListOptions no = new NodeListOptions();
			LabelId labelId = _rs.getLabel("Current Reporting Period").getLabelId();
			
			no.setTopDown();
			no.setLabelId(labelId);
			no.setIncludeCustomProperties(true);
			no.includeContentType(_ms.getContentTypeId("Preference"));

			ResourceNode preferences = _rs.getNodes(setId, r.getResourceId(), no);
	        List<ResourceNode> lstAssociations = preferences.getAssociations();
	         
	        if (lstAssociations != null) {
	            logger.debug("Starting filtering for Active Preferences for primary parent entity: :" + r.getResource().getName());

	        	List<ResourceNode> lstActiveAssociations = new ArrayList<ResourceNode>();
	        	for (ResourceNode pref : lstAssociations) {
	        		// A preference counts as active only when OPSS-Pref Active equals Integer 1; a
	        		// null property or a non-Integer value throws here.
	        		if( ((Integer)pref.getResource().getProperty("OPSS-Pref","Active").getValue()).equals(1)) {
	        			lstActiveAssociations.add(pref);
	        		}
	        	}
	        	lstAssociations = lstActiveAssociations;
	        	logger.debug("Finished filtering for Active Preferences for primary parent entity: :" + r.getResource().getName());
	        }
			
	        // This throws if getAssociations returned null, because that case skips the filter
	        // above.
	        if (lstAssociations.size() > 0) {
	        	logger.debug("getPrimaryParentPreference  :" + lstAssociations.get(0).getResource().getName());
	        	return lstAssociations.get(0);
	        } else {
				// Only the first ancestor whose primary parent is r is followed, and every branch
				// returns, so the walk climbs one level per call.
				for (ResourceNode node : nodes) {
					if (r.getResourceId().equals(node.getPrimaryParent())) {
						if (node.getResource().getContentTypeId().equals(_ms.getContentTypeId("SOXBusEntity"))) {
				         logger.debug("getPrimaryParentPreference found primary parent entity: in main loop :" + node.getResource().getName());
						}
						// The ancestor's preferences go through the same Active filter, and the
						// walk climbs on from it when it holds no active one.
						return getPrimaryPreference(setId, node.getResource(), nodeOptions, _ms, _rs);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Get the primary parent entity of the resource
	 * 
	 * @param resource
	 * @param _session
	 * @return the parent entity, or null if none is found
	 * @throws Exception
	 */
	public static Resource getParentEntity( Resource resource, OpenpagesSession _session)throws Exception{
		
		Resource eRes = null ;
		try
		{
			String entityPath = createEntityPath(resource, _session);
			logger.debug("createEntityPath:" + entityPath);
			
			if(StringUtil.isGood(entityPath)) {
				
				String[] parentEntities = entityPath.split("/");
	
				// The base path keeps its leading slash but drops the trailing one, because
				// entityPath already starts with "/".
				String entityBasePath = ("/_op_sox/Project/Default/BusinessEntity/").substring(0, ("/_op_sox/Project/Default/BusinessEntity/").length() - 1);
				// The entity file sits in a folder named after itself, e.g. "/A/B" resolves to
				// ".../BusinessEntity/A/B/B.txt".
				String ePath = entityBasePath + entityPath + "/" + parentEntities[parentEntities.length-1] + ".txt";
				ResourceId eResId = _session.getRepositoryService().getResourceId(ePath);
				
				// Any lookup failure is logged and null is returned instead of throwing.
				eRes  = ObjectUtil.getCompleteResource( eResId, null, null, _session);
				logger.debug("getParentEntity:" + eRes.getFullPath());
			}
		}catch(Exception e)		{
			logger.error(AssociationUtil.class.getName() + " getParentEntities : Error in getting the primary entity ", e);
		}
		
		return eRes;
	}
	
	/**
	 * Build the entity path of the resource from its primary ancestors
	 * 
	 * @param resource
	 * @param _session
	 * @return the entity path, empty if no entity is found
	 * @throws Exception
	 */
	public static String createEntityPath(Resource resource, OpenpagesSession _session)throws Exception{

		RepositoryService rs = _session.getRepositoryService();
		MetaDataService ms = _session.getMetaDataService();
		
		// Create a StringBuffer to store the path
		StringBuffer path = new StringBuffer();

		// Get the resource content type
		if (resource.getContentTypeId().equals(getContentTypeIdByName(ms, "SOXBusEntity"))) {
			path.insert(0, "/" + StringUtil.removeExtension(resource.getName()));
		}

		// Only primary ancestors are listed, and no label or custom properties are requested.
		ArrayList<ResourceNode> ancestors = getAncestorNodes(rs, null, resource.getResourceId(), false, true);

		// Check through all nodes
		for (ResourceNode currentNode : ancestors) {

			// Get first parent
			Resource currentResource = currentNode.getResource();

			// Loop through all parents
			while (currentResource != null) {

				// Check for a parent entity
				if (currentResource.getContentTypeId().equals(getContentTypeIdByName(ms, "SOXBusEntity"))) {
					path.insert(0, "/" + StringUtil.removeExtension(currentResource.getName()));
				}

				// Get next parent if it exists
				if (currentNode.getAssociations().size() > 0) {
					// Only the first association at each level is followed.
					currentNode = currentNode.getAssociations().get(0);
				} else {
					break;
				}

				// Set resource
				currentResource = currentNode.getResource();
			}
			// Stop once a path has been found
			if (path.length() > 0) {
				break;
			}
		}

		return path.toString();
	}
	
	/**
	 * get ContentTypeId for the provided object type name
	 * @param mds
	 * @param ObjectTypeName
	 * @return ContentTypeId
	 * @throws Exception
	 */
	public static ContentTypeId getContentTypeIdByName(MetaDataService mds, String ObjectTypeName) throws Exception{
		// createObjectType returns null for an unknown type name, and then this throws a
		// NullPointerException.
		return createObjectType(mds, ObjectTypeName).getContentTypeId();
	}
	
	protected static GRCObjectType createObjectType( MetaDataService mds, String objectTypeName) throws OpenpagesServiceException,
			OpenpagesSessionException, ContentTypeNotFoundException, LocaleNotFoundException {
		ContentTypeSummary contentType = null;
		// A missing content type is reported as null instead of an exception.
		try { // Needed in case the content type doesn't correctly exist.
			contentType = mds.getContentTypeSummary(objectTypeName);
		} catch (ContentTypeNotFoundException e) {
			return null;
		}

		String iconPath = ObjectTypeUtil.determineIconPath(contentType.getCategoryId(), objectTypeName);
		
		ResourceSummary rootFolder = MetadataCache.getRootFolder(contentType.getContentTypeId());
		// Both keys are settings paths built from the type name, e.g. ".../Special Object
		// Fields/Risk Status Field".
		String statusFieldParameterKey = SETTINGS_SUBFOLDER_SPECIAL_FIELDS + objectTypeName + SETTINGS_STATUS_FIELD_SUFFIX;
		String assigneeFieldParameterKey = SETTINGS_SUBFOLDER_SPECIAL_FIELDS + objectTypeName + SETTINGS_ASSIGNEE_FIELD_SUFFIX;

		GRCObjectType objectType = new GRCObjectType(contentType, statusFieldParameterKey, assigneeFieldParameterKey, iconPath, rootFolder);

		return objectType;
	}

	
	
	protected static ArrayList<ResourceNode> getAncestorNodes(RepositoryService rs, LabelId labelId, ResourceId childId, boolean includeProperties,
			boolean isPrimaryOnly) throws OpenpagesServiceException, OpenpagesSessionException, AccessDeniedException, MaxSizeLimitExceededException,
			SetNotFoundException {

		// Use the default SOX project set
		SetId setId = rs.getSet("SOX.ProjectDefault").getSetId();

		if (childId == null) {
			throw new InvalidArgumentException(-100);
		}

		// Set the options for listing
		NodeListOptions listOptions = new NodeListOptions();
		listOptions.setBottomUp();
		listOptions.setIncludeCustomProperties(includeProperties);
		listOptions.setIncludePrimaryOnly(isPrimaryOnly);
		if (labelId != null) {
			listOptions.setLabelId(labelId);
		}

		// Get the ancestors of the child using the low level api
		ResourceNode childNode = rs.getNodes(setId, childId, listOptions);

		ArrayList<ResourceNode> ancestorList = new ArrayList<ResourceNode>();

		// If no node is found, an empty list is returned instead of null.
		if (childNode != null) {
			ancestorList = childNode.getAssociations();
		}

		return ancestorList;
	}
	
}
