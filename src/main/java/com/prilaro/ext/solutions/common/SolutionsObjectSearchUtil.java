/*
 * Runs hierarchical repository searches that start from a scope resource and return objects of one
 * content type, plus helpers that look up policy revisions across policy libraries. Search
 * criteria come from two sources: pipe-delimited filter strings, which become property conditions,
 * and content types collected from association paths or a registry setting, which each become a
 * ContentTypeCriteria. Every search fills a HierFindResourceOptions and runs
 * RepositoryService.findResources. The policy helpers chain together: getPolicyRevisions picks the
 * libraries the session may access, findPolicyRevisions resolves each library's registry entry to
 * an entity path and calls findObjects, and findPolicyObjectByName chooses one result, taking
 * Published before Draft.
 */
package com.prilaro.ext.solutions.common;

import com.prilaro.apps.service.util.ObjectSearchUtil;
import com.prilaro.aurora.util.ArgUtil;
import com.prilaro.aurora.util.StringUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.registry.Registry;
import com.prilaro.sdk.metadata.ContentTypeAssociationPath;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.ContentTypeNotFoundException;
import com.prilaro.sdk.metadata.ContentTypeSummary;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.HierarchyType;
import com.prilaro.sdk.metadata.HierarchyTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceNotFoundException;
import com.prilaro.sdk.repository.ResourceOptions;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.repository.SetId;
import com.prilaro.sdk.search.Condition;
import com.prilaro.sdk.search.ConditionGroup;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.search.QuerySortOrder;
import com.prilaro.sdk.search.SimpleCondition;
import com.prilaro.sdk.search.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides several service-level methods to query OpenPages for object details based on supplied criteria.
 */

public class SolutionsObjectSearchUtil extends ObjectSearchUtil
{
    /**
     * Delegates with an empty sort list, so the service's default order is used.
     */
    public static List<Resource> getFilteredChildObjects(MetaDataService mds,
                                                         RepositoryService rs, ResourceId resId,
                                                         String filterValuesStr,
                                                         String returnTypeName) throws Exception
    {
        List<Resource> rsList = getFilteredChildObjects(mds, rs, resId, filterValuesStr, returnTypeName, new ArrayList<String>());
        return rsList;
    }

	/**
	 * filterValuesStr holds entries separated by "|", each written as "Bundle.Field=value"; for
	 * example "A.f=1|A.f=2|B.g=x" gives one nested group with the two A.f conditions and one plain
	 * condition for B.g, and both are added to the top group.
	 */
	public static List<Resource> getFilteredChildObjects(MetaDataService mds, RepositoryService rs, ResourceId resId, String filterValuesStr, String returnTypeName, List<String> sortFields) throws Exception {
		List<Condition> conditionList = new ArrayList<Condition>();

		// conditionList holds only this group, so every filter condition is nested inside it and
		// the groups are joined by andOr 1.
		ConditionGroup topCondGroup = new ConditionGroup();
		topCondGroup.setAndOr(1);
		conditionList.add(topCondGroup);

		// A null or blank filter string returns an empty list without running any search, and
		// sortFields is ignored.
		if (StringUtil.isGood(filterValuesStr)) {

			Map<String, List<SimpleCondition>> simpleConditionGroups = new HashMap<String, List<SimpleCondition>>();

			List<String> filterValues = Arrays.asList(filterValuesStr.split("\\|"));
			for (String filter: filterValues) {
				if (StringUtil.isGood(filter)) {
					// Each entry needs an "=" and a "." before it, otherwise indexOf returns -1
					// and substring throws. The value is everything after the first "=", so it may
					// contain further "=" signs.
					String propNameAndField = filter.substring(0, filter.indexOf("="));
					String propName = propNameAndField.substring(0, propNameAndField.indexOf("."));
					String fieldName = propNameAndField.substring(propNameAndField.indexOf(".")+1);
					String value = filter.substring(filter.indexOf("=")+1);

					// Removing and re-putting under the full "Bundle.Field" key makes repeated
					// entries for the same field collect into one list in input order.
					List<SimpleCondition> scGroup = simpleConditionGroups.remove(propNameAndField);
					if (scGroup == null)
						scGroup = new ArrayList<SimpleCondition>();

					scGroup.add(getSimpleCondition(mds, propName, fieldName, value));

					simpleConditionGroups.put(propNameAndField, scGroup);
				}
			}

			// Several values for the same field are OR-ed together
			for (String propNameAndFieldName : simpleConditionGroups.keySet()) {
				List<SimpleCondition> scList = simpleConditionGroups.get(propNameAndFieldName);
				// A field with one value is added directly without a wrapper group. Groups come
				// out in HashMap order, which has no effect on the AND-ed result.
				if (scList.size() > 1) {
					ConditionGroup condGroup = new ConditionGroup();
					condGroup.setAndOr(2);
					for (SimpleCondition con: scList) {
						condGroup.addCondition(con);
					}
					topCondGroup.addCondition(condGroup);
				}
				else
					topCondGroup.addCondition(scList.get(0));
			}

			// The first set returned by getSets is the one searched.
			ArrayList resourceSets = rs.getSets();
			SetId setId = ((ResourceSet)resourceSets.get(0)).getSetId();

			ContentTypeId returnTypeId = mds.getContentType(returnTypeName).getContentTypeId();
			List<QuerySortOrder> orderBy = new ArrayList<QuerySortOrder>();
			// Each sort entry has the form "Bundle.Field,Direction". Only the exact text
			// "Ascending" gives order 1, and any other direction gives 2, so "A.f,Descending" and
			// "A.f,desc" sort the same way. An entry without a comma throws.
			if (sortFields.size() > 0) {
				QuerySortOrder querySortOrder = null;
				for (String filter : sortFields) {
					if (StringUtil.isGood(filter)) {
						String bundleAndField = filter.substring(0, filter.indexOf(","));
						String bundleName = bundleAndField.substring(0, bundleAndField.indexOf("."));
						String fieldName = bundleAndField.substring(bundleAndField.indexOf(".")+1);
						String ascDesc = filter.substring(filter.indexOf(",")+1);
						PropertyTypeId propId = mds.getPropertyTypeId(mds.getBundleTypeId(bundleName), fieldName);
						if (ascDesc.equals("Ascending")) {
							querySortOrder = new QuerySortOrder(returnTypeId, propId, 1);
						}
						else {
							querySortOrder = new QuerySortOrder(returnTypeId, propId, 2);
						}
						orderBy.add(querySortOrder);
					}
				}
			}

			// The search is scoped to resId and runs top down through primary associations to the
			// depth passed to setLevel. It returns only objects of returnTypeName, with their
			// custom properties included.
			HierFindResourceOptions options = new HierFindResourceOptions();

			ContentTypeCriteria ctCriteria = new ContentTypeCriteria(returnTypeId);
			ctCriteria.setAndOr(1);
			ctCriteria.setConditions(conditionList);
			options.addCriteria(ctCriteria);
			options.setSetId(setId);
			options.setHonorPrimaryAssociation(true);
			options.setLevel(999999999);
			options.setScopeResourceId(resId);
			options.setIsTopDown(true);
			options.setReturnType(returnTypeId);
			options.setIncludeCustomProperties(true);
			options.setSortOrders(orderBy);

			List<Resource> rsResources = rs.findResources(options);

			return rsResources;
		}

		return new ArrayList<Resource>();

	}

	/**
	 * Looks up the property through its bundle and field names, then turns the text value into a
	 * typed Value for that property's data type. The same operator 1 is used for every type.
	 */
	public static SimpleCondition getSimpleCondition(MetaDataService mds, String propName, String fieldName, String value) throws Exception {
		PropertyTypeId propId = mds.getPropertyTypeId(mds.getBundleTypeId(propName), fieldName);
		PropertyType pt = mds.getPropertyType(propId);

		Value v = null;

		// In the enum branch the value is matched against the enum names, and the last matching
		// entry's integer value is used; if no name matches, v stays null and is passed on as
		// null.
		if(pt.getDataType() == 7)
		{
			EnumType et = pt.getEnumType();
			ArrayList eListEnumVal = et.getValues();
			for(int j=0;j<eListEnumVal.size();j++)
			{
				EnumVal enumval = (EnumVal) eListEnumVal.get(j);
				if(enumval.getName().equals(value))
					v = new Value(enumval.getValue().intValue());
			}

		}
		else if(pt.getDataType() == 1) {
			// Numeric branches parse the text, so input that isn't a number throws
			// NumberFormatException to the caller.
			v = new Value(Integer.parseInt(value));
		}
		else if(pt.getDataType() == 2) {
			v = new Value(Double.parseDouble(value));
		}
		else {
			v = new Value(value);
		}

		return new SimpleCondition(propId, 1, v);
	}

    /**
     * Delegates with a search depth of 1.
     */
    public static List<ResourceSummary> getAssociations(ResourceId resourceId,
			ContentTypeId rootContentTypeId, ContentTypeId targetContentTypeId,
			boolean isTopDown, boolean usePrimaryAssociations, OpenpagesSession opSession) throws Exception {

    	return getAssociations(resourceId, rootContentTypeId, targetContentTypeId, isTopDown, usePrimaryAssociations, 1, opSession);
    }

    /**
     * Delegates with an empty include set, which lets every content type found on the association
     * paths through.
     */
    public static List<ResourceSummary> getAssociations(ResourceId resourceId,
			ContentTypeId rootContentTypeId, ContentTypeId targetContentTypeId, boolean isTopDown, boolean usePrimaryAssociations, int level, OpenpagesSession opSession) throws Exception {

    	return getAssociations(resourceId, rootContentTypeId, targetContentTypeId, isTopDown, usePrimaryAssociations, level, new HashSet<ContentTypeId>(), opSession);
	}

	/**
	 * Builds one criteria for the root type and one for each type along the association paths from
	 * root to target. The map keyed by type id stops a type that sits on several paths from being
	 * added twice.
	 */
	public static List<ResourceSummary> getAssociations(ResourceId resourceId,
			ContentTypeId rootContentTypeId, ContentTypeId targetContentTypeId,
			boolean isTopDown, boolean usePrimaryAssociations, int level, Set<ContentTypeId> contentTypesToInclude, OpenpagesSession opSession) throws Exception {

		MetaDataService metaDataService = opSession.getMetaDataService();
		RepositoryService repositoryService = opSession.getRepositoryService();

		List<ResourceSet> sets = repositoryService.getSets();
		ResourceSet resourceSet = sets.get(0);

		List<ResourceSummary> associations = new ArrayList<ResourceSummary>();

		HierFindResourceOptions options = new HierFindResourceOptions();
		boolean isTopDown0 = isTopDown;

		Map<ContentTypeId, ContentTypeCriteria> ctCriteriaMap = new HashMap<ContentTypeId, ContentTypeCriteria>();
		ContentTypeCriteria rootCtCriteria = new ContentTypeCriteria(rootContentTypeId);
		ctCriteriaMap.put(rootContentTypeId, rootCtCriteria);

		// The hierarchy type of the first set decides which association paths exist; the same
		// level limits both the path lookup and the search.
		HierarchyType hierType = metaDataService.getHierarchyType(resourceSet.getHierarchyType());
		HierarchyTypeId hierTypeId = hierType.getHierarchyTypeId();
		int relationType = 1;
		List<ContentTypeAssociationPath> associationPaths = metaDataService.getContentTypeAssociationPaths(hierTypeId, rootContentTypeId, targetContentTypeId, relationType, isTopDown0, level);
		for (ContentTypeAssociationPath associationPath : associationPaths) {

			List<ContentTypeId> ctIds = associationPath.getAssociationPath();
			for (ContentTypeId ctId : ctIds) {

				// The root criteria is always present whatever contentTypesToInclude holds. Other
				// types, the target among them, are added only when the include set is empty or
				// contains them.
				if (ctCriteriaMap.get(ctId) == null
						&& (contentTypesToInclude.isEmpty() || contentTypesToInclude.contains(ctId))){

					ContentTypeCriteria ctCriteria = new ContentTypeCriteria(ctId);
					ctCriteriaMap.put(ctId, ctCriteria);
				}
			}
		}

		options.setLevel(level);
		options.setSetId(resourceSet.getSetId());
		options.setReturnType(targetContentTypeId);
		options.setIsTopDown(isTopDown0);
		options.setHonorPrimaryAssociation(usePrimaryAssociations);
		options.setScopeResourceId(resourceId);
		options.setIncludeCustomProperties(true);
		options.setIncludeVersion(true);

		for (ContentTypeCriteria ctCriteria : ctCriteriaMap.values()) {
			if (ctCriteria != null) {
				options.addCriteria(ctCriteria);
			}
		}

		associations = repositoryService.findResources(options);

		return associations;
	}


	/**
	 * Searches below the resource at rootEntityPath for objects of targetContentTypeName, in the
	 * set opened by name. When targetObject is given, the search is narrowed by name or by
	 * location.
	 */
	public static List<Resource> findObjects(OpenpagesSession opSession, String targetContentTypeName, String rootEntityPath, String targetObject, int andOrOr, boolean findByExactName) throws Exception {

		ArgUtil.checkForNull(opSession, "Session");
		ArgUtil.checkForNull(targetContentTypeName, "Target Content Type Name");

		MetaDataService mdService = opSession.getMetaDataService();
		RepositoryService repService = opSession.getRepositoryService();

		Map<ContentTypeId, ContentTypeCriteria> ctCriteriaMap = new HashMap<ContentTypeId, ContentTypeCriteria>();
		ResourceSet resourceSet = repService.getSet("SOX.ProjectDefault");

		ResourceId rootResourceId = repService.getResourceId(rootEntityPath);
        ContentTypeSummary rootContentType = repService.getContentType(rootResourceId);
		ContentTypeId rootContentTypeId = rootContentType.getContentTypeId();

		ContentTypeSummary targetContentType = mdService.getContentTypeSummary(targetContentTypeName);
		ContentTypeId targetContentTypeId = targetContentType.getContentTypeId();

		ContentTypeCriteria rootCtCriteria = new ContentTypeCriteria(rootContentTypeId);
		ctCriteriaMap.put(rootContentTypeId, rootCtCriteria);

		List<ContentTypeId> ctIdsByDefault = new LinkedList<ContentTypeId>();
		// The registry value lists paths separated by "|", each made of "/"-separated content type
		// names; "A/B|A/C" gives the distinct types A, B and C.
		String defaultPaths = Registry.getStringValue("/OpenPages/Solutions/PCM/Policy Creator/Shared/Included Object Paths", null);
		boolean useDefaultPaths = false;

		if (defaultPaths != null && defaultPaths.length() > 0) {

			useDefaultPaths = true;
			Set<String> cTypeNames = new HashSet<String>();
			try {
				for (String path : defaultPaths.split("\\|")) {
					for (String cTypeName: path.split("/")) {
						cTypeNames.add(cTypeName);
					}
				}
				for (String ctName: cTypeNames) {
					ctIdsByDefault.add(mdService.getContentTypeId(ctName));
				}
			} catch (ContentTypeNotFoundException cnfe) {
				// Fall back to the association paths when a configured type is unknown
				useDefaultPaths = false;
			}
		}

		if (useDefaultPaths) {
			for (ContentTypeId ctId : ctIdsByDefault) {

				if (ctCriteriaMap.get(ctId) == null) {

					ContentTypeCriteria ctCriteria = new ContentTypeCriteria(ctId);
					ctCriteriaMap.put(ctId, ctCriteria);
				}
			}
		}
		else {
			HierarchyType hierType = mdService.getHierarchyType(resourceSet.getHierarchyType());
			HierarchyTypeId hierTypeId = hierType.getHierarchyTypeId();
			int relationType = 1;
			boolean isTopDown = true;
			List<ContentTypeAssociationPath> associationPaths = mdService.getContentTypeAssociationPaths(hierTypeId, rootContentTypeId, targetContentTypeId, relationType, isTopDown, 999999999);
			for (ContentTypeAssociationPath associationPath : associationPaths) {

				List<ContentTypeId> ctIds = associationPath.getAssociationPath();
				for (ContentTypeId ctId : ctIds) {

					if (ctCriteriaMap.get(ctId) == null) {

						ContentTypeCriteria ctCriteria = new ContentTypeCriteria(ctId);
						ctCriteriaMap.put(ctId, ctCriteria);
					}
				}
			}
		}

		// The target type must have been added by one of the branches above; otherwise get returns
		// null and this call throws NullPointerException.
		ctCriteriaMap.get(targetContentTypeId).setAndOr(andOrOr);

		// A null targetObject adds no condition, so every target object under the root is
		// returned.
		if (targetObject != null) {

			SimpleCondition sc = null;

			// The business entity type and non-exact searches match the Location field against the
			// text wrapped in "%". All other searches compare the Name field with operator 1.
			if ("SOXBusEntity".equals(targetContentTypeName) || !findByExactName) {

				sc = new SimpleCondition(SolutionsObjectPropertyUtil.getPropertyTypeId("System Fields.Location", opSession.getMetaDataService()), 7, new Value("%" + targetObject + "%"));
				ctCriteriaMap.get(targetContentTypeId).addCondition(sc);
			}
			else {

				sc = new SimpleCondition(SolutionsObjectPropertyUtil.getPropertyTypeId("System Fields.Name", opSession.getMetaDataService()), 1, new Value(targetObject));
				ctCriteriaMap.get(targetContentTypeId).addCondition(sc);
	        }
		}

		// The search runs top down through primary associations to the depth passed to setLevel,
		// and it loads versions and large text.
		HierFindResourceOptions options = new HierFindResourceOptions();
		options.setSetId(resourceSet.getSetId());
		options.setReturnType(targetContentTypeId);
		options.setLevel(999999999);
		options.setScopeResourceId(rootResourceId);
		options.setHonorPrimaryAssociation(true);
		options.setIncludeCustomProperties(true);
		options.setIncludeVersion(true);
		options.setIsTopDown(true);
		options.setIsMaterializeLargeText(true);

		for (ContentTypeCriteria ctCriteria : ctCriteriaMap.values()) {
			if (ctCriteria != null) {
				options.addCriteria(ctCriteria);
			}
		}

		return repService.findResources(options);
	}

	/**
	 * Reads a registry value holding an entity path and repeats its last segment as a ".txt" file
	 * name under the business entity folder. "X/Y" gives ".../BusinessEntity/X/Y/Y.txt", and "Y"
	 * gives ".../BusinessEntity/Y/Y.txt".
	 */
	public static String getEntityFullPath(RegistrySettings regSettings, String registryEntry, OpenpagesSession opSession) throws Exception {

		String entityPath = regSettings.getRegistryValue(registryEntry, true, opSession);
		String entityName = entityPath;

		if (entityName.indexOf("/") >= 0) {
			entityName = entityName.substring(entityName.lastIndexOf("/") + 1);
		}

		return "/_op_sox/Project/Default/BusinessEntity/" + entityPath + "/" + entityName + ".txt";
	}

	public static Map<String, List<Resource>> findPolicyRevisions(OpenpagesSession opSession, String policyName, List<String> policyLibraries) throws Exception {

		// A null or empty list is replaced by the three default library entries. When the caller
		// passes an empty list, that same list is filled.
		if (policyLibraries == null || policyLibraries.isEmpty()) {

			if (policyLibraries == null)
				policyLibraries = new ArrayList<String>();

			policyLibraries.add("/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library");
			policyLibraries.add("/OpenPages/Solutions/PCM/Global Settings/Published Policy Library");
			policyLibraries.add("/OpenPages/Solutions/PCM/Global Settings/Expired Policy Library");
		}

		// The map is keyed by the library registry entry, not by the resolved entity path, and
		// each library gets an entry even when nothing is found.
		Map<String, List<Resource>> policyRevisions = new HashMap<String, List<Resource>>();
        RegistrySettings globalSettings = PolicyRegistryUtil.getGlocalSettings(opSession);

		for (String library : policyLibraries) {

			String entityFullPath = getEntityFullPath(globalSettings, library, opSession);
			// Only the Expired library is searched without an exact name, so its revisions are
			// matched by the policy name anywhere in the Location field.
			boolean findByExactName = !library.equals("/OpenPages/Solutions/PCM/Global Settings/Expired Policy Library");
			List<Resource> policies = null;
			try {

				policies = SolutionsObjectSearchUtil
						.findObjects(opSession, "Policy", entityFullPath, policyName,
								1, findByExactName); //Family of revisions based on both name and library
			}
			catch (ResourceNotFoundException ex) {

				//Can be safely ignored
				policies = new ArrayList<Resource>();
			}

			//Get all the revisions based on name and add to the current library
			policyRevisions.put(library, policies);
		}

		return policyRevisions;
	}

	/**
	 * Loads the policy to get its name, then searches only the libraries this session may use.
	 * Published is always searched; Draft needs permission; Expired needs permission and a status
	 * other than DRAFT.
	 */
	public static Map<String, List<Resource>> getPolicyRevisions(OpenpagesSession opSession, long policyId) throws Exception {

		ArgUtil.checkForNull(opSession, "Session");
		ArgUtil.checkForNegative(policyId, "Policy ID");

		ResourceId pId = new ResourceId(policyId);
		ResourceOptions options = new ResourceOptions();
		Resource policy = opSession.getRepositoryService().getResource(pId, options);
		String policyName = policy.getName(false);

		ArrayList<String> policyLibraries = new ArrayList<String>();

		if (PermissionCheckUtil.canAccessPolicyLibrary(opSession, "/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library")) {
			policyLibraries.add("/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library");
		}

		policyLibraries.add("/OpenPages/Solutions/PCM/Global Settings/Published Policy Library");

		PolicyRegistryUtil.Status status = PolicyRegistryUtil.getStatus(policyId, opSession);

		if (status != PolicyRegistryUtil.Status.DRAFT) {

			if (PermissionCheckUtil.canAccessPolicyLibrary(opSession, "/OpenPages/Solutions/PCM/Global Settings/Expired Policy Library")) {

				policyLibraries.add("/OpenPages/Solutions/PCM/Global Settings/Expired Policy Library");

				if (status == PolicyRegistryUtil.Status.EXPIRED) {
					//Expired policies "may" have date stamps after the name which must be truncated for getting correct results
	      			int ix = policyName.indexOf(":");
	      			if (ix > 0) {
	      				policyName = policyName.substring(0,ix);
	      			}
				}
			}
		}

		Map<String, List<Resource>> revisions = findPolicyRevisions(opSession, policyName, policyLibraries);

		return revisions;
	}

	/**
	 * Finds a policy object for the given name, taken from the given library if one is supplied.
	 * Otherwise the current revision is returned (in precedence order: Published, Draft); an expired revision is not returned.
	 */
	public static Resource findPolicyObjectByName(OpenpagesSession opSession, String policyName, String policyLibrary) {

		ArgUtil.checkForNull(policyName, "Policy Name");
		ArgUtil.checkForNull(opSession, "Session");

		Resource policy = null;

		// Passing null searches all three default libraries, so the map always has those three
		// keys.
		try {
			Map<String, List<Resource>> revisions = findPolicyRevisions(opSession, policyName, null);
			if (revisions.size() >= 1) {
				if (StringUtil.isGood(policyLibrary)) {
					// policyLibrary must be one of the three library registry entries; any other
					// value makes get return null, and the exception that follows is caught below,
					// so the method returns null.
					List<Resource> policies = revisions.get(policyLibrary);
					if (policies.size() >= 1) {
						policy = policies.get(0); //Get the Default policy from the library
					}
				}
				else {
					List<Resource> published = revisions.get("/OpenPages/Solutions/PCM/Global Settings/Published Policy Library");
					if (published.size() >= 1) {
						policy = published.get(0); //Get the Default Published policy
					}
					else {
						List<Resource> draft = revisions.get("/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library");
						if (draft.size() >= 1) {
							policy = draft.get(0); //Get the Default Draft policy
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return policy;
	}

}
