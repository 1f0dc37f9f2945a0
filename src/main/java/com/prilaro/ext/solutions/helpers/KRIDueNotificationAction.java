package com.prilaro.ext.solutions.helpers;

import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.ResourceUtils;
import com.prilaro.sdk.metadata.BundleTypeId;
import com.prilaro.sdk.metadata.ContentTypeAssociationPath;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.HierarchyType;
import com.prilaro.sdk.metadata.HierarchyTypeId;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.search.InCondition;
import com.prilaro.sdk.search.QuerySortOrder;
import com.prilaro.sdk.search.SimpleCondition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

public class KRIDueNotificationAction extends KRIValueCreationAction{
	private static final Logger logger = LoggerUtilExtended.getLogger("helpers");
	
	public static String USER_PROPERTY = "";
	
	// Bundle Properties
	private static final String FG_OPSS_KRI_Shared 	= "OPSS-KRI-Shared";
	private static final String Prop_Collection_Status 						= "Collection Status";
	private static final String Enum_Collection_Status_Awaiting_Collection 	= "Awaiting Collection";
	
	private static final String FG_OPSS_KRIVal 	=	"OPSS-KRIVal";
	private static final String Prop_Expected_Collection_Date 	= "Expected Collection Date";
	
	public KRIDueNotificationAction(HttpServletRequest request) {
		super(request);
	}
	
	
	/**
	 * Returns list of KRIV of which collection status is Awaiting Collection.
	 * @param resourceId
	 * @param daysAgo
	 * @return
	 * @throws Exception 
	 */
	public ArrayList<String[]> getKRIListForNotification(String resourceId, String daysAgo) throws Exception{
		logger.debug(" Entered method getKRIListForNotification : "+ this.getClass().getName() +"method: getKRIListTemp" );
		ResourceId parentResourceId= new ResourceId(new Long(resourceId));
		rs.getResource(parentResourceId);
		ArrayList sets = rs.getSets();
	
		String[] strings = null;
		String kriId = null;
		Resource kriResource = null;

		ArrayList<String[]> reportOutput = new ArrayList<String[]>();
		List<Resource> KRIVs = null;

		ArrayList<String[]> KRIs = getKRIList(resourceId,daysAgo);
		int daysAgoNum = 0;
		if(StringUtil.isGood(daysAgo)) {
			// Throws NumberFormatException for non-numeric text. An empty or missing daysAgo
			// leaves the offset at 0.
			daysAgoNum = Integer.parseInt(daysAgo);
		}
	
		// Each KRI row must hold the KRI id as a numeric string at index 0.
		for(Object element : KRIs){
			strings = (String[]) element;
			kriId = strings[0];
			logger.debug("	kriId in getKRIListForNotification : " + kriId);
			kriResource = rs.getResource(new ResourceId(new Long(kriId)));
			// Only the first resource set is searched, and it must exist or get(0) throws. Level 1
			// limits the search to direct children.
			KRIVs = this.getAssociations(kriResource.getResourceId(), ms.getContentTypeNameForId(kriResource.getContentTypeId()), "KeyRiskIndicatorValue", (ResourceSet) sets.get(0), 1, daysAgoNum);
			// The private getAssociations returns an empty list on failure rather than null, so
			// this check only guards against a null result from findResources.
			if(KRIVs == null){
				continue;
			}
			for(Resource KRIv : KRIVs){
				// Each output pair is {KRI id, KRI value id}, both as strings. A KRI appears once
				// for every matching value.
				reportOutput.add(new String[] { kriResource.getResourceId().getId() + "", KRIv.getResourceId().getId() + "" });
			}
		}
		logger.debug("EXITING ACTION: " + this.getClass().getName() + " method: getKRIListTemp===");
		return reportOutput;
		}
	
	/**
	 * Finds the child resources of a parent through the primary association,
	 * searching top down.
	 * 
	 * @param parentId
	 *            the ID of the parent resource.
	 * @param parentContentType
	 *            the name, not ID, of the parent contentType
	 * @param childContentType
	 *            the name, not ID, of the target content type
	 * @param resourceSet
	 *            the resourceSet with the requested hierarchy type
	 * @param level
	 *            the depth of the search. 1 == direct children
	 * @return list of children.
	 * @throws Exception
	 */
	
	public List getAssociations(ResourceId parentId, String parentContentType, String childContentType,
			ResourceSet resourceSet, int level) throws Exception {
		// Offset 0 puts the date cutoff one week after today.
		return getAssociations(parentId, parentContentType, childContentType, resourceSet, level, 0);
	}
	/**
	 * Finds direct descendants of the parent whose status is Awaiting Collection and whose
	 * expected collection date passes the cutoff. Results are sorted by creation date.
	 */
	private List<Resource> getAssociations(ResourceId parentId, String parentContentType, String childContentType,
			ResourceSet resourceSet, int level, int daysAgo) throws Exception 
	{
		List<Resource> children = new ArrayList<Resource>();
		try {
			HierFindResourceOptions options = new HierFindResourceOptions();

			ContentTypeId rootContentTypeId = null;
			ContentTypeCriteria rootCtCriteria = null;

			ContentTypeId targetContentTypeId = null;
			ContentTypeCriteria targetCtCriteria = null;

			boolean isTopDown = true;
			boolean usePrimaryAssociation = true;

			Map<ContentTypeId, ContentTypeCriteria> criteriaMap = 
					new HashMap<ContentTypeId, ContentTypeCriteria>();

			rootContentTypeId = ms.getContentTypeId(parentContentType);
			rootCtCriteria = new ContentTypeCriteria(rootContentTypeId);
			criteriaMap.put(rootContentTypeId, rootCtCriteria);
			targetContentTypeId = ms.getContentTypeId(childContentType);
			targetCtCriteria = new ContentTypeCriteria(targetContentTypeId);
			criteriaMap.put(targetContentTypeId, targetCtCriteria);
			
			// get Enum value for Awaiting Collection, add condition Collection Status equals to awaiting collection
			PropertyType propCollectionStatus = ms.getPropertyType(ms.getBundleTypeId(FG_OPSS_KRI_Shared), Prop_Collection_Status);
			InCondition collectionStatusCriteria = new InCondition();
			collectionStatusCriteria.setAttribute(propCollectionStatus.getPropertyTypeId());
			// Operator code 9 on an InCondition. The single value it takes is the Awaiting
			// Collection enum value.
			collectionStatusCriteria.setOperator(9);
			// If the property is not an enum, or has no value named Awaiting Collection, the value
			// added here is null.
			collectionStatusCriteria.addValue(getEnumValueFromName(Enum_Collection_Status_Awaiting_Collection, propCollectionStatus));
			targetCtCriteria.addCondition(collectionStatusCriteria);
			
			// add condition on expected collection date against (today - daysAgo + 7) days
			Calendar cal = Calendar.getInstance();
			// Re-sets year, month and day only. The time of day stays unchanged, so the cutoff is
			// not midnight.
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			// Sets the date to today minus daysAgo plus 7 days, so a positive daysAgo moves the
			// cutoff back. With daysAgo 10 the cutoff is 3 days ago, and with daysAgo 0 it is a
			// week ahead. A negative value moves it further forward.
			cal.add(Calendar.DATE, -daysAgo + 7);
			PropertyTypeId expectedCollectionDate = ms.getPropertyTypeId(ms.getBundleTypeId(FG_OPSS_KRIVal), Prop_Expected_Collection_Date);
			// Compares Expected Collection Date against the cutoff date using operator code 4.
			// Only the values that pass this condition and the status condition are returned.
			SimpleCondition expectedCollectionCriteria = new SimpleCondition(expectedCollectionDate, 4, cal.getTime());
			targetCtCriteria.addCondition(expectedCollectionCriteria);
			
			// set sort for creation date
			BundleTypeId sysBunId = ms.getBundleTypeId("System Fields");
			PropertyTypeId primaryPathId = ms.getPropertyTypeId(sysBunId, "Creation Date");
			QuerySortOrder querySortOrder=new QuerySortOrder(targetContentTypeId,primaryPathId,1);
			options.addSortOrder(querySortOrder);
		
			HierarchyType hierType = ms.getHierarchyType(resourceSet.getHierarchyType());
			HierarchyTypeId hierTypeId = hierType.getHierarchyTypeId();
			int relationType = 1;
	
			// find direct paths to children
			List<ContentTypeAssociationPath> associationPaths = 
					ms.getContentTypeAssociationPaths(hierTypeId, rootContentTypeId, targetContentTypeId, 1, true,level);
			// With no primary association path between the two types, the search is skipped and an
			// empty list is returned.
			if (null == associationPaths || associationPaths.size() == 0) {
				// there is no primary association, thus there can be no
				// descendants.
				return new ArrayList<Resource>();
			}

			options.setLevel(level); // this is essentially depth

			options.setSetId(resourceSet.getSetId());
			options.setReturnType(targetContentTypeId);
			options.setIsTopDown(true);
			options.setHonorPrimaryAssociation(true);

			// root resource ID
			options.setScopeResourceId(parentId);

			options.setIncludeVersion(true);
			options.setCheckAclFor(1);

			// this tells hierFindResource that you have certain criteria for
			// certain content types.
			options.addCriteria(rootCtCriteria);
			options.addCriteria(targetCtCriteria);

			// Any exception raised here is logged, not rethrown. The caller then gets whatever the list held,
			// which is empty unless findResources succeeded.
			children = rs.findResources(options);
			} catch (Exception e) {
			logger.error("Error finding " + childContentType + " resources for parent " + parentId.getId() + ": " + e.getMessage(), e);
			} 
		return children;
			}
	
	/**
	 * Maps each KRI value to the user named in the KRI's user property;
	 * KRIs without that user are reported in errors.
	 */

	public HashMap<String, ArrayList<HashMap<Long, Long>>> createActorContent(ArrayList<String[]> temp, ArrayList<String> errors)throws Exception			 
	{
		logger.debug("Entered method createActorContent : ");
		
		
		try
		{
			for(Object element : temp){
				String[] strings = (String[]) element;
				String resourceId = strings[0];
				String resKRIVId = strings[1];
			
				logger.debug(" KRI resourceId "+resourceId);
				logger.debug(" resKRIVId "+resKRIVId);									

				// Both ids must parse as longs. Otherwise the exception is logged and rethrown,
				// and pairs processed so far stay in actorContent.
				Resource resKRIValue=rs.getResource(new ResourceId(new Long(resKRIVId)));
				Resource resource=rs.getResource(new ResourceId(new Long(resourceId))); 
				
				// Reads the request parameter on every row; the lookup uses this request's own
				// value, not the shared static field.
				String userProperty = request.getParameter("userProperty");
				USER_PROPERTY = userProperty;
				String userName = ResourceUtils.getPropertyValue(resource, userProperty);
				if(StringUtil.isGood(userName)){
					logger.debug(" userName "+userName);
					addActorContent(userName, resource.getResourceId().getId(), resKRIValue.getResourceId().getId() );
				}else{
					// A KRI with no user in the chosen property is reported once per matching
					// value, so a single KRI can give several identical messages.
					errors.add("User property not defined for KRI object : " + StringUtil.removeExtension(resource.getName()) );
				}
				
			}
		}
		catch (Exception e)
		{
			logger.error("EXception here: "+ e.getMessage());
			e.printStackTrace();
			throw e;
		}
		
		logger.debug("Exit method createActorContent : ");
		// The returned map is the inherited actorContent, which keeps entries added by earlier
		// calls on this instance.
		return actorContent;
	}
	
	private static Integer getEnumValueFromName(String enumName, PropertyType propertyType) {
		int dataType = propertyType.getDataType();
		Integer selected = null;							
		// Data type 7 is the enum case here. Any other type, or a name that matches nothing,
		// returns null.
		if (dataType == 7) {
			EnumType enumType = propertyType.getEnumType();
			ArrayList enumValList = enumType.getValues();
			for (int i = 0; i < enumValList.size(); i++) {
				EnumVal enumVal = (EnumVal)enumValList.get (i);
				// The name match is exact and case-sensitive. The first match wins.
				if (enumVal.getName().equals(enumName)) {
					selected = enumVal.getValue();
					break;
				}
			}
		}
		return selected;	
	}
}
