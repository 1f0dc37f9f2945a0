/*
 * Finds, for one resource, the KPI value resources still in the "Awaiting Collection" status whose
 * expected collection date is compared against a limit of seven days from now, shifted back by
 * daysAgo. getKPIListForNotification takes the KPIs from the inherited getKPIList and runs one
 * association search per KPI through getAssociations. It returns (KPI id, KPI value id) string
 * pairs. createActorContent takes pairs of that shape, reads a user name from the KPI property
 * named by the userProperty request parameter, and hands each pair to addActorContent. All lookups
 * go through the inherited rs and ms members, and the result is the inherited actorContent field.
 */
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

public class KPIDueNotificationAction extends KPIValueCreationAction
{

   private static final Logger logger = LoggerUtilExtended.getLogger("helpers");

   /**
    * Overwritten on every row processed by createActorContent; being static, it is shared by all
    * instances and requests.
    */
   public static String USER_PROPERTY = "";

   /**
    * Bundle, property and enum names must match the metadata names exactly, or getAssociations
    * fails and returns an empty list.
    */
   private static final String FG_OPSS_KPI_Shared = "OPSS-KPI-Shared";

   private static final String Prop_Collection_Status = "Collection Status";
   private static final String Enum_Collection_Status_Awaiting_Collection = "Awaiting Collection";

   private static final String FG_OPSS_KPIVal = "OPSS-KPIVal";
   private static final String Prop_Expected_Collection_Date = "Expected Collection Date";

   public KPIDueNotificationAction(HttpServletRequest request)
   {
      super(request);
   }

   /**
    * resourceId must parse as a long. daysAgo is a decimal number of days or blank, and is also
    * passed on to getKPIList.
    */
   public ArrayList<String[]> getKPIListForNotification(String resourceId, String daysAgo) throws Exception
   {
      logger.debug(" Entered method getKPIListForNotification : " + this.getClass().getName() + "method: getKPIListTemp");

      ResourceId resourceIdObj = new ResourceId( (new Long(resourceId)).longValue());
      rs.getResource(resourceIdObj);
      // The first set is used for every KPI's search, so this list must hold at least one
      // ResourceSet.
      ArrayList sets = rs.getSets();
      String[] strings = null;
      String kpiId = null;
      Resource resource;

      ArrayList<String[]> reportOutput = new ArrayList<String[]>();
      List<Resource> KPIVs = null;

      ArrayList<String[]> KPIs = getKPIList(resourceId, daysAgo);
      
      // Days Ago offset for the expected collection date
      int daysAgoNum = 0;
      // A daysAgo rejected by StringUtil.isGood leaves the offset at 0; non-numeric text throws
      // NumberFormatException.
      if (StringUtil.isGood(daysAgo))
    	  daysAgoNum = Integer.parseInt(daysAgo);

      for ( Object element : KPIs)
      {
         // Only element 0, the KPI id, of each row is used.
         strings = (String[]) element;
         kpiId = strings[0];

         logger.debug("	kpiId in getKPIListForNotification : " + kpiId);

         resource = (Resource) rs.getResource(new ResourceId( (new Long(kpiId)).longValue()));

         // Level 1 is passed both to the association path lookup and to the search options.
         KPIVs = getAssociations(resource.getResourceId(), ms.getContentTypeNameForId(resource.getContentTypeId()), "KeyPerfIndicatorValue", (ResourceSet) sets.get(0), 1, daysAgoNum);

         if (KPIVs == null) continue;

         for ( Resource KPIv : KPIVs)
         {
            // Adds one row per matching value, with both ids as decimal strings; a KPI with no
            // matches adds nothing.
            reportOutput.add(new String[] { resource.getResourceId().getId() + "", KPIv.getResourceId().getId() + "" });
         }

      }

      logger.debug("EXITING ACTION: " + this.getClass().getName() + " method: getKPIListTemp===");
      return reportOutput;

   }

   /**
    * Uses a daysAgo of 0, so the date limit is seven days from now.
    */
   public List getAssociations(ResourceId parentId, String parentContentType, String childContentType, ResourceSet resourceSet, int level) throws Exception
   {
      return getAssociations(parentId, parentContentType, childContentType, resourceSet, level, 0);
   }
   
   /**
    * Any failure, including a missing property or content type, is logged and yields an empty
    * list, so callers cannot tell an error apart from having no matches.
    */
   private List<Resource> getAssociations(ResourceId parentId, String parentContentType, String childContentType, ResourceSet resourceSet, int level, int daysAgo) throws Exception
   {
      List<Resource> children = new ArrayList();
      try
      {
         HierFindResourceOptions options = new HierFindResourceOptions();
         ContentTypeId rootContentTypeId = null;

         ContentTypeCriteria rootCtCriteria = null;
         ContentTypeId targetContentTypeId = null;
         ContentTypeCriteria targetCtCriteria = null;
         boolean isTopDown = true;
         boolean usePrimaryAssociation = true;
         Map<ContentTypeId, ContentTypeCriteria> criteriaMap = new HashMap<ContentTypeId, ContentTypeCriteria>();

         // Getting Content Type Ids from contents 
         rootContentTypeId = ms.getContentTypeId(parentContentType);

         // Starting node Content Type Search  Criteria
         rootCtCriteria = new ContentTypeCriteria(rootContentTypeId);
         criteriaMap.put(rootContentTypeId, rootCtCriteria);

         targetContentTypeId = ms.getContentTypeId(childContentType);

         // Target Content ID node Content Type Search  Criteria
         targetCtCriteria = new ContentTypeCriteria(targetContentTypeId);
         criteriaMap.put(targetContentTypeId, targetCtCriteria);

         // An alias of targetCtCriteria, so the conditions below land on the criteria added to the
         // options and filter only the child type.
         ContentTypeCriteria childContentTypeCriteria = targetCtCriteria;

         // Keep only children with Collection Status = Awaiting Collection and Expected Collection Date up to 7 days ahead (shifted back by daysAgo)
         PropertyType propCollectionStatus = ms.getPropertyType(ms.getBundleTypeId(FG_OPSS_KPI_Shared), Prop_Collection_Status);
         InCondition collectionStatusCriteria = new InCondition();
         collectionStatusCriteria.setAttribute(propCollectionStatus.getPropertyTypeId());
         collectionStatusCriteria.setOperator(9);
         collectionStatusCriteria.addValue(getEnumValueFromName(Enum_Collection_Status_Awaiting_Collection, propCollectionStatus));
         childContentTypeCriteria.addCondition(collectionStatusCriteria);
        
         // Expected Collection Date limit: 7 days from today, minus daysAgo
         Calendar cal = Calendar.getInstance();
         // Calendar.set(year, month, date) leaves hour, minute, second and millisecond as they
         // are, so the limit keeps the current time of day. For example, daysAgo 3 moves it 4 days
         // ahead, and daysAgo 10 moves it 3 days back.
         cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
         cal.add(Calendar.DAY_OF_MONTH, -daysAgo + 7);

         PropertyTypeId expectedCollectionDate = ms.getPropertyTypeId(ms.getBundleTypeId(FG_OPSS_KPIVal), Prop_Expected_Collection_Date);
         childContentTypeCriteria.addCondition(new SimpleCondition(expectedCollectionDate, 4, cal.getTime()));

         BundleTypeId sysBunId = ms.getBundleTypeId("System Fields");
         PropertyTypeId primaryPathId = ms.getPropertyTypeId(sysBunId, "Creation Date");
         // Results are ordered by the target type's "Creation Date" system field.
         QuerySortOrder querySortOrder = new QuerySortOrder(targetContentTypeId, primaryPathId,
            1);
         options.addSortOrder(querySortOrder);

         HierarchyType hierType = ms.getHierarchyType(resourceSet.getHierarchyType());   // HierarchyType
         HierarchyTypeId hierTypeId = hierType.getHierarchyTypeId();                                       // HierarchyType ID
         int relationType = 1;
         List<ContentTypeAssociationPath> associationPaths =                      // Find paths between content types
            ms.getContentTypeAssociationPaths(hierTypeId, rootContentTypeId, targetContentTypeId, relationType, true, level);

         // Without an association path between the two content types, no search is run.
         if ((associationPaths == null) || (associationPaths.size() == 0))
         {
            // No paths found from Target Content Type to Container Content Type
            return new ArrayList();
         }

         options.setLevel(level);

         options.setSetId(resourceSet.getSetId());   // Set ID
         options.setReturnType(targetContentTypeId);  // Target Content Type (Resource)

         options.setIsTopDown(true);       // Top Down Search

         options.setHonorPrimaryAssociation(true);   // Honor Primary Association

         options.setScopeResourceId(parentId); // Scope Resource ID

         options.setIncludeVersion(true);

         options.setCheckAclFor(1);   // Right to Check For - Pull the ones that you have READ access

         options.addCriteria(rootCtCriteria);   // Add Starting Node  Search Criteria
         options.addCriteria(targetCtCriteria);

         children = rs.findResources(options);

      }
      catch (Exception e)
      {
         logger.error("Error finding " + childContentType + " resources for parent " + parentId.getId() + ": " + e.getMessage(), e);
         children = new ArrayList();
      }
      return children;

   }

   /**
    * Each row is [KPI id, KPI value id], and the user name comes from the KPI resource, not the
    * value. Rows without a user name add one message to the caller's errors list and are skipped.
    * Any exception is logged and rethrown.
    */
   public HashMap<String, ArrayList<HashMap<Long, Long>>> createActorContent(ArrayList<String[]> temp, ArrayList<String> errors) throws Exception
   {
      logger.debug("Entered method createActorContent : ");
      String resourceId;
      String resKPIVId;
      String[] strings;
      String userName;
      try
      {
         for ( Object element : temp)
         {
            strings = (String[]) element;
            resourceId = strings[0];
            resKPIVId = strings[1];
            logger.debug(" KPI resourceId " + resourceId);
            logger.debug(" resKPIVId " + resKPIVId);

            Resource resKPIValue = (Resource) rs.getResource(new ResourceId( (new Long(resKPIVId)).longValue()));
            Resource resource = (Resource) rs.getResource(new ResourceId( (new Long(resourceId)).longValue()));

            // Retrieve the property name from the userProperty request parameter
            String userProperty = request.getParameter("userProperty");
            USER_PROPERTY = userProperty;

            // tries to get the value of USER_PROPERTY for the resource
            userName = ResourceUtils.getPropertyValue(resource, userProperty);

            if (StringUtil.isGood(userName))
            {
               logger.debug(" userName " + userName);

               addActorContent(userName, resource.getResourceId().getId(), resKPIValue.getResourceId().getId());

            }
            else
            {
               // The KPI's name is shown with its extension removed.
               errors.add("User property not defined for KPI object : " + StringUtil.removeExtension(resource.getName()));
            }
         }
      }
      catch (Exception e)
      {
         logger.error("EXception here: " + e.getMessage());
         e.printStackTrace();
         throw e;

      }
      logger.debug("Exit method createActorContent : ");
      // Returns the inherited actorContent field rather than a map built in this method.
      return actorContent;

   }

   // Returns the enumeration value matching the given name, or null
   private static Integer getEnumValueFromName(String enumName, PropertyType propertyType)
   {
      int dataType = propertyType.getDataType();
      Integer selected = null;
      // Only data type code 7 is searched, and any other type returns null. The first exact,
      // case-sensitive name match wins, and null is returned when none matches.
      if (dataType == 7)
      {
         EnumType enumType = propertyType.getEnumType();
         List enumValList = enumType.getValues();
         for (int i = 0; i < enumValList.size(); i++)
         {
            EnumVal enumVal = (EnumVal) enumValList.get(i);
            if (enumVal.getName().equals(enumName))
            {
               selected = enumVal.getValue();
               break;
            }
         }
      }
      return selected;
   }

}
