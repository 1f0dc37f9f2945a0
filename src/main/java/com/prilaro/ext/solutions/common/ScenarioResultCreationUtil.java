package com.prilaro.ext.solutions.common;

import com.prilaro.apps.common.util.BundlePropertyUtil;
import com.prilaro.apps.common.util.NameGenerator;
import com.prilaro.apps.common.util.ResourceUtil;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.AdminService;
import com.prilaro.sdk.admin.currency.Currency;
import com.prilaro.sdk.admin.currency.CurrencyId;
import com.prilaro.sdk.admin.currency.ExchangeRate;
import com.prilaro.sdk.i18n.OpenpagesLocale;
import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.FileTypeSummary;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.Bundle;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceExistsException;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceOptions;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.repository.SetId;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Logger;

/**
 * Generic helper class for automated resource creation. Common code snippets generating Bundles, BundleTypes, Properties, PropertiyTypes
 * creating parent child associations and other utilities for automated creation of objects
 * 
 */
public class ScenarioResultCreationUtil
{
	private static final Logger logger = LoggerUtilExtended.getLogger("helpers");

	private static final String EQUAL_SEPARATOR = "\\=";

	public static final String OP_REGISTRY_AUTO_NAME_ROOT_PATH = "/OpenPages/Applications/GRCM/Auto Naming/";

	public static final String OP_REGISTRY_AUTO_NAME_FORMAT_KEY_NAME = "Format";

	public final static String OP_FOLDER_SEPARATOR = "/";

	private static final String DOT_DELIMITER = ".";

	private static String DATE_FORMAT = "MMM dd, yyyy";

	final static String DEFAULT_FORMAT = "yyyy-MM-dd hh:mm:ss.SSS";

	private static final ThreadLocal<OpenpagesLocale> userLocale = new ThreadLocal<OpenpagesLocale>();
	
	private static final ThreadLocal<String> fieldsToCopyFrom = ThreadLocal.withInitial(() -> "");
	
	/**
	 * Creates a child object of the given content type under the parent resource and copies the given fields
	 * from the parent into the bundles/properties of the new object.
	 * 
	 * @param parentResource
	 * @param childContentType
	 * @param copyFieldsFrom comma separated list of fully qualified field names to copy from the parent
	 * @param opSession
	 * @return the created child resource
	 * @throws Exception
	 */
	public static Resource createObject(Resource parentResource, String childContentType, String copyFieldsFrom, OpenpagesSession opSession) throws Exception
	{
		Resource childResource = null;
		logger.debug("Entered method : createObject :" + parentResource.getResourceId().getId());
		try
		{			
			AdminService adminService = opSession.getAdminService();
			MetaDataService ms = opSession.getMetaDataService();
			RepositoryService rs = opSession.getRepositoryService();
			// The date branches of getNewPropValueFromFullyQualifiedName and updateProperty read
			// this locale. It is kept per thread, and is null until createObject has run on it.
			userLocale.set(opSession.getI18NService().getLocale(opSession.getLocaleId()));	

			// All associations made by createObject go into this set.
			ResourceSet resourceSet = rs.getSet("SOX.ProjectDefault");

			SetId setId = resourceSet.getSetId();

			// Kept per thread so that runReportAndAddAsAttachment copies the same fields. That
			// method uses the value that the most recent createObject call on its thread left here.
			fieldsToCopyFrom.set(copyFieldsFrom);
			List<Bundle> bundleList = createBundleList(opSession.getMetaDataService(), childContentType, parentResource,copyFieldsFrom, opSession);
			ArrayList<Resource> parentResourceList = new ArrayList<Resource>();
			parentResourceList.add(parentResource);
			String descriptionKRIValue = parentResource.getDescription();
			logger.debug("parentResourceList :"+parentResourceList.size());
			String childObjectName = autoGenerateName(childContentType, parentResource.getName(), ms, adminService,opSession);
			// The ".txt" suffix is added only when it is missing, so generated names always end in
			// it. getRelativePath relies on ".txt" to tell a file path from a folder path.
			if(StringUtil.isGood(childObjectName) && !childObjectName.endsWith(".txt")){
			childObjectName = childObjectName + ".txt";
			}
			logger.debug("childObjectName :"+childObjectName);
			childResource = createFile(childObjectName, descriptionKRIValue,childContentType, bundleList, parentResource, parentResourceList,opSession.getRepositoryService(), opSession.getMetaDataService(),
					setId, opSession.getAdminService());
			logger.debug("childResource created :"+childResource.getResourceId().getId());
			return childResource;
		}
		catch (Exception e)
		{
			logger.error("An exception has occured: " + e);
			throw e;
		}
	}

	/**
	 * This function reads the admin entry
	 * 
	 * @param contentType
	 * @param adminService
	 * @return
	 * @throws Exception
	 */
	private static String getAutoNameSetting(String contentType, AdminService adminService) throws Exception
	{
		String autoNameRegistryEntry = new StringBuilder(OP_REGISTRY_AUTO_NAME_ROOT_PATH).append(contentType).append(OP_FOLDER_SEPARATOR).append(OP_REGISTRY_AUTO_NAME_FORMAT_KEY_NAME).toString();
		return adminService.getEntryValue(autoNameRegistryEntry, "");
	}

	/**
	 * This function finds the registry entry defined under Admin > Registry : /OpenPages/Applications/GRCM/Auto Naming/&lt;content type&gt;/Format and
	 * generates the object name from it using the parent object name. If the entry cannot be read, a default format is used.
	 * 
	 * @param resourceContentTypeName
	 * @param parentResourceName
	 * @param metaDataService
	 * @param adminService
	 * @param opSession
	 * @return
	 * @throws Exception
	 */
	private static String autoGenerateName(String resourceContentTypeName, String parentResourceName, MetaDataService metaDataService, AdminService adminService,OpenpagesSession opSession)
			throws Exception
	{
		// Removes the ".txt" that createObject appends, so it does not repeat in generated child
		// names.
		parentResourceName = parentResourceName.replaceAll(".txt", "");
		HashMap<String, String> paramMap = new HashMap<String, String>();
		
		String format = null;

		ContentTypeId contentTypeId = metaDataService.getContentTypeId(resourceContentTypeName);

		try
		{
			format = getAutoNameSetting(resourceContentTypeName, adminService);
			logger.debug("Format  :" + format);
		}
		catch (Exception ex)
		{
			// Used only when the registry entry cannot be read. An entry that is read but empty is
			// passed on unchanged.
			format = "%P;-Child%N3;";
			logger.error("In Exception format  :" + format);
		}

		paramMap.put("parent.name.key", parentResourceName);
		NameGenerator nameGenerator = new NameGenerator();
		return nameGenerator.generateName(contentTypeId, format, paramMap,opSession);
	}
	
	

	 /**
	 * This function creates a text file resource with empty content and associates it with the parent resources
	 * @param objectName
	 * @param description
	 * @param contentTypeName
	 * @param bundles
	 * @param parentResource
	 * @param parentResourceList
	 * @param repositoryService
	 * @param metaDataService
	 * @param setId
	 * @param adminService
	 * @return
	 * @throws Exception
	 */
	private static Resource createFile(String objectName, String description,String contentTypeName, List<Bundle> bundles, ResourceSummary parentResource, ArrayList<Resource> parentResourceList,RepositoryService repositoryService,
			MetaDataService metaDataService, SetId setId, AdminService adminService) throws Exception
	{
				
		String childResourceFolderPath = computeChildResourceFolderPath(contentTypeName, parentResource, metaDataService);
		Resource newResource = null;
		ResourceSummary parentFolder = null;
		try
		{
			// A missing folder may show up as an exception or as null; both lead to creating it
			// below.
			parentFolder = repositoryService.getResource(childResourceFolderPath);
		}
		catch (Exception ex1)
		{
			parentFolder = null;
		}

		if (parentFolder == null)
		{
			ArrayList<String> list = new ArrayList<String>();
			list.add(childResourceFolderPath);
			repositoryService.createFolders(list);
			parentFolder = repositoryService.getResource(childResourceFolderPath);
		}

		// The child is a versionable text file with no content: its declared size is 0 and an
		// empty stream is uploaded.
		Resource resource = ResourceUtil.createFileResource(objectName, description, parentFolder.getResourceId(), getContentTypeId(metaDataService, contentTypeName),
				metaDataService.getFileType("txt (text/plain)").getFileTypeId(), true, bundles, 0L);

		ResourceSummary createdResource = null;
		try
		{
			//Create the resource in repo
			createdResource = repositoryService.createResource(resource, new ByteArrayInputStream(new byte[0]));

		}
		catch (ResourceExistsException e2)
		{
			 logger.error("ResourceExistsException: " + e2.getMessage());
			 // Both exceptions are rethrown after logging, so no association is attempted for a
			 // resource that was not created.
			 throw e2;
		}
		catch(Exception e){
			logger.error("Exception while creating Resource::: "+e);
			throw e;
		}

		ResourceId createdResourceId=createdResource.getResourceId();
		
		newResource = repositoryService.getResource(createdResourceId, new ResourceOptions());

		/* Establish a relationship (a.k.a association) between the parent resources and the new resource */
		ArrayList<ResourceId> parentResourceAssocList = new ArrayList<ResourceId>();
		
		if (parentResourceList != null && !parentResourceList.isEmpty())
		{
			Resource parentResourceFromList = null;
			for (Iterator<Resource> iterator = parentResourceList.iterator(); iterator.hasNext();)
			{
				parentResourceFromList = iterator.next();
				parentResourceAssocList.add(parentResourceFromList.getResourceId());				
			}
		}

		// Every parent in the list is associated to the new resource within the given set.
		repositoryService.addAssociationsToSet(setId, parentResourceAssocList, createdResourceId);
		

		return newResource;
	}


	/**
	 * @param metaDataService
	 * @param contentTypeName
	 * @return the content type id, or null if it cannot be resolved
	 * @throws Exception
	 */
	private static ContentTypeId getContentTypeId(MetaDataService metaDataService, String contentTypeName) throws Exception
	{
		ContentTypeId contentTypeId = null;
		try
		{
			contentTypeId = metaDataService.getContentTypeId(contentTypeName);
		}
		catch (Exception e)
		{
			// unknown content type: null is returned
		}
		// Returns null for an unknown content type instead of throwing.
		return contentTypeId;
	}

	/**
	 * This function returns the OpenPages Object folder or path to where the object should be stored in the repository.
	 * 
	 * @param childObjectType The OpenPages Object Type of the object to be created. The value must not be null or empty.
	 * @param parentResource The parent OpenPages resource of the object to be created. The value must not be null or empty. All the child object will be associated with the
	 *            parent object as specified by this parameter. For example, a new KRI will have the AuditUnit as a parent.
	 * @param metaDataService The OpenPages service object used to perform required operations.
	 * @return String Full path in the object directory
	 * @throws Exception
	 */
	private static String computeChildResourceFolderPath(String childObjectType, ResourceSummary parentResource, MetaDataService metaDataService) throws Exception
	{
		String parentRelativePath = getRelativePath(parentResource, metaDataService);
		return getTargetObjectFolderPath(parentRelativePath, childObjectType, metaDataService);
	}

	/**
	 * The target path is the root folder of the target type followed by "/" and the parent's
	 * relative path. For example, "/P/Tests" and "Sub" give "/P/Tests/Sub".
	 */
	private static String getTargetObjectFolderPath(String relativePath, String targetContentType, MetaDataService metaDataService) throws Exception
	{
		// Get Object Root Folder Path
		String objectRootPath = metaDataService.getContentTypeSummary(targetContentType).getRootFolderPath();

		// Construct the new path
		String targetObjectPath = new StringBuilder(String.valueOf(objectRootPath)).append(OP_FOLDER_SEPARATOR).append(relativePath).toString();
		return targetObjectPath;
	}

		
	/**
	 * Gives the relative path that is: the path excluding the object root
	 * <p>
	 * For example, for an Issue resource which is under /Project Phase/SOX Standard/Project Phase/Issues/SubFolder/ABCDEF can result in the relative path: SubFolder
	 * <p>
	 * Note: if the relative path contains ".txt", its last segment (the file name) is removed
	 * @param resource
	 * @param metaDataService
	 * @return
	 * @throws Exception 
	 */
	private static String getRelativePath(ResourceSummary resource, MetaDataService metaDataService) throws Exception
	{	
		String resourceFullPath = resource.getFullPath();
		String rootFolderPath = metaDataService.getContentTypeSummary(resource.getContentTypeId()).getRootFolderPath();
		
		//adding / to remove the root folder path
		rootFolderPath = new StringBuilder(String.valueOf(rootFolderPath)).append(OP_FOLDER_SEPARATOR).toString();
		
		String relativePath = resourceFullPath.replaceAll(rootFolderPath, "");
		
		 // Strips the trailing file name from the parent's path. For example, root "/P/Issues" and
		 // full path "/P/Issues/Sub/A.txt" give "Sub/A.txt", which becomes "Sub". A path with no
		 // "/" left, such as "A.txt", becomes "".
		 if(relativePath.indexOf(".txt")>-1){
			 relativePath = relativePath.indexOf(OP_FOLDER_SEPARATOR)>-1 ? relativePath.substring(0, relativePath.lastIndexOf(OP_FOLDER_SEPARATOR)) : "";
		 }
	
		return relativePath;
	}
	
	/**
	 * This method returns a list of the bundles for the given content type. Each bundle will be populated with the
	 * values set into the Property object for each field based on the defaultFields parameter.
	 * 
	 * @param metaDataService
	 * @param targetContentTypeName
	 * @param primaryResource 
	 * @param defaultFields
	 * @param opSession
	 * @return
	 * @throws Exception 
	 */
	private static List<Bundle> createBundleList(MetaDataService metaDataService, String targetContentTypeName,Resource primaryResource, String defaultFields,OpenpagesSession opSession)
			throws Exception
	{
		List<Bundle> bundleList = new ArrayList<Bundle>();
		ArrayList<Property> properties = null;
		ArrayList<String> fromFields = new ArrayList<String>();		
		Map<String,String>  fullNameFMLNameMap=new HashMap<String, String>();
		Property newProp = null;
		logger.debug("defaultFields"+ defaultFields );
		if(isNotNull(defaultFields)){
		String fieldSplit[] = defaultFields.split("\\,");
		logger.debug("fieldSplit"+ fieldSplit );
		if(fieldSplit != null )
		{
			for(String fieldStr : fieldSplit)
			{
				if(fieldStr != null && fieldStr.length() > 0)
				{
					fromFields.add(fieldStr);
					logger.debug("fieldStr "+ fieldStr );
				}				
			}
		}	
		}
		try
		{
			List<BundleType> bundleTypeList = metaDataService.getContentType(targetContentTypeName).getBundleTypes();
			
			for (BundleType bundleType : bundleTypeList)
			{
				properties = new ArrayList<Property>();
				List<PropertyType> pTypeList = bundleType.getPropertyTypes();			
				
				for (PropertyType ptype : pTypeList)
				{
					String propFullyQualifiedName = bundleType.getName() + DOT_DELIMITER + ptype.getName();	
					logger.debug("propFullyQualifiedName : "+propFullyQualifiedName);
					logger.debug("ptype : "+ptype.getDataType());
					if (fromFields.contains(propFullyQualifiedName))
					{
						// data type 5: currency
						if(ptype.getDataType() == 5){
							newProp = new CurrencyProperty(ptype);
							}
							else{
							newProp = new Property(null, ptype);
							}
					    
						Object newPropValue = getNewPropValueFromFullyQualifiedName(primaryResource, propFullyQualifiedName, newProp);
						// When the parent has no value, the property is left out. Its bundle is
						// still added below, possibly with no properties.
						if(newPropValue == null ){
							continue;
						}
						logger.debug("updating for property : "+propFullyQualifiedName+" value : "+newPropValue);
						updateProperty(newProp, newPropValue,opSession);
						logger.debug("after setPropertyValue: "+propFullyQualifiedName +" --- "+ newProp.getValue());
						properties.add(newProp);

					}
				}

				// A Bundle is added for every bundle type of the content type, even when none of
				// its fields were copied.
				bundleList.add(new Bundle(properties, bundleType));

			}
		}
		catch (Exception e)
		{
			logger.debug("Exception occurred "+e);
			e.printStackTrace();
		}
		return bundleList;
	}
	private static boolean isNotNull(String string)
	{
		return ( string != null && !string.trim().equals(""));
	}
	/**
	 * @param parentResource
	 * @param qualifiedName
	 * @param newProp
	 * @return
	 * @throws Exception
	 */
	private static Object getNewPropValueFromFullyQualifiedName(
			Resource parentResource, String qualifiedName, Property newProp)
			throws Exception {
        
        // A name without a dot is not a field reference. It is resolved as an enum value name
        // against the new property.
        if(!qualifiedName.contains(DOT_DELIMITER))
        {
			//return the enum string val for display on front end 
			return ResourceUtils.getEnumValueFromName(qualifiedName, newProp);
		}
		
		Property prop = ResourceUtils.getProperty(parentResource, qualifiedName);
		if(prop==null)
		{
			logger.debug("prop is null "+qualifiedName);			
			return null;
		}
		/* for handling enum fields with code as FML service methods return enum values instead code value */
		
		// data type 7: enum
		if(prop.getPropertyType().getDataType() == 7)
		{
			boolean isMultiValued=prop.getPropertyType().getIsMultiValued();
			logger.debug("isMultiValued getNewPropValueFromFullyQualifiedName: "+isMultiValued);
			 
			if(isMultiValued)
			{
			Object propValue = prop.getValue();
			StringBuffer buff=new StringBuffer();
			// Multi-valued enum codes are turned into their names and joined as "A,B,", with a
			// trailing comma. updateProperty splits that string on commas, so the trailing comma
			// yields no empty token. A code with no matching EnumVal is silently dropped.
			if(propValue != null && propValue instanceof ArrayList<?>)
				{
					ArrayList<Integer> multi = new ArrayList<Integer>();
		            EnumType enumType = prop.getPropertyType().getEnumType();
		            ArrayList<EnumVal> enumValList = enumType.getValues();
		            
		            multi = (ArrayList<Integer>) propValue;
		            
		            for (Object value : multi)
					{
		            	logger.debug("value: "+value +" value class" +value.getClass());
		            	 for (int i = 0; i < enumValList.size(); i++) {
		                     EnumVal enumVal = enumValList.get(i);	 
		                     logger.debug("enumVal.getName(): "+ enumVal.getName());
		                     if ( enumVal.getValue().equals(value)) {		                    	
		                    	 buff.append(enumVal.getName()+",");
		                    	 logger.debug("equals enumVal.getName(): "+ enumVal.getName());
		                     }
		            	 }
					}
				}
			return buff.toString();
			}
			Object value = ResourceUtils.getPropertyValue(parentResource, qualifiedName);
			if(value!= null)
			{
				return ResourceUtils.getEnumValueFromName(value.toString(), newProp);
			}
		}
		// data type 5: currency
		else if(prop.getPropertyType().getDataType() == 5)
		{	
			Double srcValue = null;
			
			logger.debug("prop is "+prop.getName());

			Property localAmountProperty = ((CurrencyProperty)prop).getLocalAmountProperty();
			logger.debug("localAmountProperty is "	+localAmountProperty);

			if(localAmountProperty != null && localAmountProperty.getValue() !=null)
			{	
				Object value = ((CurrencyProperty)prop).getLocalAmountProperty().getValue();		
							

				Double fieldValue = new Double(value.toString());
				logger.debug("fieldValue is "	+fieldValue);

				//if exchangeRateProp is null, use fieldValue as is
				Property exchRateProperty = ((CurrencyProperty)prop).getExchangeRateProperty();
				if(exchRateProperty!=null){
					Double exchangeRate =	(Double)((CurrencyProperty)prop).getExchangeRateProperty().getValue();
					logger.debug("exchangeRate is "	+exchangeRate);

					// The local amount is converted with the stored exchange rate. For example,
					// 100 at rate 1.5 gives 150. updateProperty then stores this amount under the
					// base currency at the base exchange rate. Without an exchange-rate property,
					// the local amount is passed through unchanged.
					srcValue = new Double(exchangeRate*fieldValue);
					logger.debug("Calculated srcValue is "	+srcValue);
				}
				else{
					srcValue = fieldValue;
				}
			}
			return srcValue;
			
		}
		// data type 4: date
		else if(prop.getPropertyType().getDataType() == 4) 
		{
			logger.debug("in propertyType DATE ");
			Object value = prop.getValue();
			String propValue = null;
			if(value!= null)
			{
				propValue = value.toString();
				// The value's string form is parsed with DEFAULT_FORMAT and re-rendered as "MMM
				// dd, yyyy", for example "Mar 05, 2020". updateProperty parses it back with that
				// same pattern, so only the date survives and the time of day becomes midnight.
				SimpleDateFormat formatter = new SimpleDateFormat(DEFAULT_FORMAT ,userLocale.get().getJavaLocale());
				SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT, userLocale.get().getJavaLocale());
				logger.debug("in propertyType.getDataType() value "+value);

				Date dt = formatter.parse(propValue);
				
				propValue = SIMPLE_DATE_FORMAT.format(dt);
				return propValue;
			}
		}

		Object value = ResourceUtils.getPropertyValue(parentResource, qualifiedName);
		return value;
	}
	
	/**
	 * Set the property to given new value
	 * 
	 * @param property
	 * @param newVal
	 * @param opSession
	 * @throws Exception
	 */
	private static void updateProperty(Property property, Object newVal,OpenpagesSession opSession) throws Exception
	{
		String newValue = "";
		if (newVal != null)
		{
			newValue = newVal.toString();
		}
		PropertyType pType = property.getPropertyType();
		int dataType = pType.getDataType();

		logger.debug("property:" + property.getName() + " newVal " + newVal);

		property.getValue();

		// data type 3: string
		if (dataType == 3)
	    {
			logger.debug("setting string :" + newValue);
	        property.setValue(newValue);
	    }
		// data type 2: double
		else if (dataType == 2)
        {
            if (StringUtil.isGood(newValue))
            {
            	logger.debug("setting double :" + new Double(newValue));

				property.setValue(new Double(newValue));
            }
        }
		// data type 1: integer
        else if (dataType == 1)
	    {

	            if (StringUtil.isGood(newValue))
	            {
	            	logger.debug("setting double :" + new Integer(newValue));

					property.setValue(new Integer(newValue));	            	
	            }
	                
	     }
		// data type 4: date
		else if (dataType == 4)
		{
			if (!"".equals(newValue))
			{
				// Expects the "MMM dd, yyyy" text produced by
				// getNewPropValueFromFullyQualifiedName. Any other shape throws a ParseException
				// out of this method.
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, userLocale.get().getJavaLocale());
				Date dt = sdf.parse(newValue);

				Timestamp ts = new Timestamp(dt.getTime());
								
				property.setValue(ts);
				logger.debug("setting date :" + newValue);	
			}
			else
			{
				property.setValue(null);
				logger.debug("setting date blank:" + newValue);	
			}
		}
		// data type 7: enum
		else if (dataType == 7)
		{
			EnumType enumType = pType.getEnumType();
			boolean isMultiValued = pType.getIsMultiValued();
			
			ArrayList<Integer> multi = new ArrayList<Integer>();
			ArrayList<EnumVal> enumValList = enumType.getValues();
			
			if(!isMultiValued)
			{
	            Integer selected = null;
	            
	            for (int i = 0; i < enumValList.size(); i++)
	            {
	                EnumVal enumVal = enumValList.get(i);
	               logger.debug("property enum enumVal.getValue() :" +enumVal.getValue());

	                // A single-valued enum is matched on the string form of its numeric value,
	                // while the multi-valued branch below matches on names. If nothing matches,
	                // the property is set to null rather than failing.
	                if(String.valueOf(enumVal.getValue()).equals(newValue))
	                {
	                    selected = enumVal.getValue();
	                    property.setValue(selected);
	                    logger.debug("property enum selected :" +newValue);
	                    break;
	                }
	            }
	            if(selected==null)
	            {
	            	logger.debug("property enum null :" +newValue);
	            	property.setValue(selected);
	            }
			}
			else
			{
				logger.debug("isMultiValued :" +isMultiValued);
				// StringTokenizer treats each character of "\\," as a delimiter, so both backslash
				// and comma split the value.
				StringTokenizer strToken = new StringTokenizer(newValue, "\\,");
				while(strToken.hasMoreTokens())
				{
					String value = strToken.nextToken();
					logger.debug("value :" +value);
					Integer selected = null;
					for (int i = 0; i < enumValList.size(); i++)
					{
						EnumVal enumVal = enumValList.get(i);
						
						if (enumVal.getName().equals(value))
						{
							selected = enumVal.getValue();
							multi.add(selected);
							break;
						}
					}
					if (selected == null)
					{
						// In a multi-valued enum, any name that is not found aborts the whole
						// update.
						throw new Exception(" \nCould not find " + value + " as a valid enumeration value for " + enumType.getName());
					}
				}
				property.setValue(multi);
			}
		}
		// data type 5: currency
		else if (dataType == 5)
		{
			try
			{
				
				Double doubleVal =null;
				// Callers must pass a Double, or null to clear the local amount. Any failure in
				// this block is only logged, so the property keeps whatever values it had.
				if(newVal!= null){
					doubleVal = (Double) newVal;
				}
				updateCurrencyProperty((CurrencyProperty) property, doubleVal,opSession);

			}
			catch (Exception e)
			{
				logger.debug("Exception in curreny property :"+e);
				e.printStackTrace();
			}
		}
		else
		{
			LoggerFactory.getLogger().error("exception here :"+property.getName());
			 // Data types other than 1, 2, 3, 4, 5 and 7 are rejected.
			 throw new Exception("update not supported for property data type for property " + property.getName());
		}

	}
	
	public static void updateCurrencyProperty(CurrencyProperty currencyProperty, Double amount,OpenpagesSession opSession) throws Exception
	{

		AdminService adminService = opSession.getAdminService();
		Currency baseCurrency = adminService.getBaseCurrency();
		CurrencyId baseCurrencyId = baseCurrency.getCurrencyId();
		ExchangeRate baseExchangeRate = adminService.getExchangeRate(baseCurrency.getCurrencyId());

		updateCurrencyProperty(currencyProperty, amount, baseCurrencyId, baseExchangeRate);
	}
	
	/**
	 * Update the CurrencyProperty with the currency and amount and exchange rate.
	 * 
	 * @param currencyProperty The currency property to update
	 * @param amount The new currency amount in the new currencyId currency
	 * @param currencyId The new currency
	 * @param exchangeRate The new currency exchange rate
	 */
	public static void updateCurrencyProperty(CurrencyProperty currencyProperty, Double amount, CurrencyId currencyId, ExchangeRate exchangeRate)
	{

		// The currency id is narrowed to int, as setLocalCode requires.
		int curId = (int) currencyId.getId();
		double rate = exchangeRate.getRate();

		currencyProperty.setLocalCode(curId);
		if(amount==null){			
			currencyProperty.getLocalAmountProperty().setValue(null);
		}	
		else{
		// new BigDecimal(double) keeps the full binary expansion of the double, for example 0.1
		// becomes 0.1000000000000000055511151231257827.
		currencyProperty.setLocalAmount(new BigDecimal(amount));
		}
		currencyProperty.setExchangeRate(new BigDecimal(rate));
	}
	
	public static ResourceId runReportAndAddAsAttachment(String ccReportPath, Map<String, String[]> reportParam, String attachmentName, String reportOutputFormat,
			Map<String, List<String>> bundlePropertyMap, Resource parentResource, OpenpagesSession opSession, SetId setId) throws Exception
	{
		String attachmentPath = null;
		String fileExt = null;

		ResourceSummary attachmentResource = null;
		
		MetaDataService metaDataService = opSession.getMetaDataService();
		RepositoryService repositoryService = opSession.getRepositoryService();
		
		try
		{
			try
			{
				attachmentPath = CognosUtils.invokeCognosReport(opSession, ccReportPath, reportParam, reportOutputFormat);
				
				logger.debug(" attachmentPath: " + attachmentPath);
				
				attachmentPath = renameFile(attachmentPath, attachmentName);
				
				fileExt = getFileExtension(attachmentPath);				

			}
			catch (Exception ex)
			{
				logger.error(">>> There was an error processing the CC report >> ", ex);
				throw ex;
			}

 		// Bundles are built from the ScenarioResult type with the field list saved by the last
 		// createObject call on this thread.
 		List<Bundle> bundles = createBundleList(opSession.getMetaDataService(), "ScenarioResult", parentResource, fieldsToCopyFrom.get(),opSession);	
			attachmentResource = createFile(attachmentPath, attachmentName,""/*description*/, "SOXDocument", bundles, parentResource, setId, repositoryService, metaDataService);

		}
		catch (Exception ex1)
		{
			logger.error(">>>> Error while running and attaching the CC report >> ", ex1);
			throw ex1;
		}
		finally
		{
			// The local report file is deleted whether the attachment was created or not.
			if (attachmentPath != null)
			{
				try
				{
					new File(attachmentPath).delete();
				}
				catch (Exception fileExp)
				{
					logger.error(">>>> Error in deleting file : " + attachmentPath);
				}
			}
		}

		return (attachmentResource == null ? null : attachmentResource.getResourceId());

	}
	
	/**
	 * This function renames the file to the new name given as method parameter.
	 * @param sourceFilePath
	 * @param newFileName
	 * @return the path of the renamed file, or null if the file could not be renamed
	 */
	public static String renameFile(String sourceFilePath, String newFileName)
	{		
		if(!StringUtil.isGood(sourceFilePath) || !StringUtil.isGood(newFileName))
		{
			return null;
		}
		
		String ext = "";
		
		File sourceFile = new File(sourceFilePath);
		
		if(sourceFile.exists())
		{
			// For example, "/tmp/r1.pdf" with new name "Report.pdf" gives "/tmp/Report.pdf". null
			// is returned when either argument is blank, the source file is missing, or the rename
			// fails.
			String existingFileNameWithExt = sourceFilePath.substring(sourceFilePath.lastIndexOf(File.separator) + 1);
			logger.debug(" existingFileNameWithExt: " + existingFileNameWithExt);
			ext = existingFileNameWithExt.lastIndexOf(".")>-1 ? existingFileNameWithExt.substring(existingFileNameWithExt.lastIndexOf(".")) : "";
			logger.debug(" ext: " + ext);
			String newFilePath = sourceFilePath.replaceAll(existingFileNameWithExt, newFileName);
			logger.debug(" newFilePath: " + newFilePath);
			
			File file = sourceFile.getParentFile();
			logger.debug(" sourceFile absolute path: " + file.getPath());
			
			File newFile = new File(newFilePath);
			logger.debug(" newFile path: " + newFile.getPath());
			
			if(sourceFile.renameTo(newFile))
			{
				return newFile.getPath();
				
			}
		}
		
		return null;
	}
	
	/**
	 * This function gets the extension of the file from the path including file name.
	 * @param filePath
	 * @return
	 */
	public static String getFileExtension(String filePath)
	{
		if(!StringUtil.isGood(filePath)){
			return "";
		}
		if(filePath.indexOf(".")>-1){
			 // The extension keeps its dot and comes from the last dot. For example, "a.b.pdf"
			 // gives ".pdf". Blank input or input with no dot gives "".
			 return filePath.substring(filePath.lastIndexOf("."));
			 }
			return "";
	}
	
	
	
	public static Resource createFile(String filePath, String objectName, String description, String objectTypeName, List<Bundle> bundles, ResourceSummary parentResource, SetId setId,
			RepositoryService repositoryService, MetaDataService metaDataService) throws Exception
	{
		logger.debug("createFile()....");
		ContentType contentType = metaDataService.getContentType(objectTypeName);
		String destinationFolder = computeChildResourceFolderPath(objectTypeName, parentResource, metaDataService);
		ResourceId parentFolderId = createFolders(destinationFolder, repositoryService).getResourceId();
		String mimeType = getMimeType(getFileExtension(filePath));
		FileTypeSummary fileType = getFileTypeForFile(getFileName(filePath), mimeType, metaDataService);
		
		logger.debug("Mime Type >> "+fileType.getMimeType());

		logger.debug("createFileResource of type : " + objectTypeName);
		logger.debug("filePath : " + filePath);
		logger.debug("description: " + description);
		logger.debug("objectName: " + objectName);
		logger.debug("parentResource: " + parentResource.getFullPath());
		logger.debug("destinationFolder: " + destinationFolder);

		Resource resource = ResourceUtil.createFileResource(objectName, description, parentFolderId, 
				contentType.getContentTypeId(), fileType.getFileTypeId(), contentType.getIsMultiVersionable(), bundles,
				new File(filePath).length());
		logger.debug(">>>> Created File Resource >>>> " + resource.getName());

		InputStream contentStream = null;

		// If the file is not available, an empty stream is used
		if (StringUtil.isGood(filePath) && doesFileExist(filePath))
		{
			contentStream = new FileInputStream(filePath);
		}
		else
		{
			contentStream = new ByteArrayInputStream(new byte[0]);
		}

		ResourceSummary newResourceSummary = null;
		try
		{
			newResourceSummary = repositoryService.createResource(resource, contentStream);
		}
		finally
		{
			contentStream.close();
		}
		
		System.out.println(">>>> Successfully loaded the content for the resource : "+newResourceSummary.getName());
		
		Resource newResource = repositoryService.getResource(newResourceSummary.getResourceId(), new ResourceOptions());
		logger.debug(">>>> new Created Resource path >> " + newResource.getFullPath());
		
		// Establish parent-child associations.

		ArrayList<ResourceId> childList = new ArrayList<ResourceId>();
		childList.add(newResource.getResourceId());
		
		// Here the parent is associated to a list of children. The other createFile instead
		// associates a list of parents to one child.
		repositoryService.addAssociationsToSet(setId, parentResource.getResourceId(), childList);
		
		System.out.println(">>>> Successfully added associations to parent >>> " + parentResource.getFullPath());
		
		return newResource;
	}
	
	public static boolean doesFileExist(String filePath)
	{
		try
		{
			return (new File(filePath).exists());
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	public static String getFileName(String filePath)
	{
		if(!StringUtil.isGood(filePath)){
			return "";
		}
		if(filePath.indexOf(File.separator)>-1){
			 return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
			 }
			return new String(filePath);
	}
	
	public static String getMimeType(String fileExtension){
		if(!StringUtil.isGood(fileExtension)){
			return "";
		}
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		return fileNameMap.getContentTypeFor(fileExtension);
	}
	/**
	 * This function gets the FileTypeSummary object from the fileName (namely extension) and the mime type from the browser.
	 * In the case of exact match it will return the FileTypeSummary object for the fileName and browser's mime type.
	 * Other wise, it will return the FileTypeSummary object for Unknown extension and the browser's mime type.
	 * @param filename
	 * @param browserGivenMimeType
	 * @param metaService
	 * @return
	 * @throws Exception
	 */
	public static FileTypeSummary getFileTypeForFile(String filename, String browserGivenMimeType,MetaDataService metaService) throws Exception {		
		
		FileTypeSummary fileTypeSummary = null;		
		String fileExtension = getFileExtension(filename);
		if(StringUtil.isGood(fileExtension)){
			ArrayList<FileTypeSummary> fileTypeList = metaService.getFileTypesByFileExtension(fileExtension);
			// An exact MIME match among the types registered for the extension is preferred;
			// otherwise the first registered type is used. A file without an extension is looked
			// up as "Unknown", and the Unknown/Unknown type is the final fallback.
			if(fileTypeList != null && fileTypeList.size() > 0){
				for(int i =0; i < fileTypeList.size(); i++){
					fileTypeSummary = fileTypeList.get(i);
					if(fileTypeSummary.getMimeType().equals(browserGivenMimeType)){
						return fileTypeSummary;
					}
				}
				fileTypeSummary = fileTypeList.get(0);	
				return fileTypeSummary;
			}
		}else{
			fileExtension = "Unknown";
		}

		fileTypeSummary = metaService.getFileTypeSummary(browserGivenMimeType, fileExtension);
		if(fileTypeSummary == null){
			fileTypeSummary = metaService.getFileTypeSummary("Unknown", "Unknown");
		}
		return fileTypeSummary;
	}
	
	public static List<Bundle> createBundles(Map<String, List<String>> bundlePropValueMap,String contentType, MetaDataService metaDataService) throws Exception
	{
		logger.debug("---- createBundles()...");
		List bundleTypeList = metaDataService.getContentType(contentType).getBundleTypes();
		List<Bundle> bundles = new ArrayList<Bundle>();		
		Iterator<String> itr = bundlePropValueMap.keySet().iterator();
		
		String bundleName = null;
		BundleType bundleType = null;
		List<PropertyType> propertyTypeList = null;
		List<String> propValueList = null;
		ArrayList<Property> newProperties = null; 
		Bundle newBundle = null;
		
		while (itr.hasNext()) 
		{
			bundleName = itr.next();
			
			// Every key of the map must name a bundle type of the content type, because its
			// property types are read straight after.
			bundleType = BundlePropertyUtil.findBundleType(bundleName, bundleTypeList);
			newBundle = new Bundle();
			newBundle.setBundleType(bundleType);
			
			
			propValueList = bundlePropValueMap.get(bundleName);
			propertyTypeList = bundleType.getPropertyTypes();
			newProperties = new ArrayList<Property>(); 
						
			String[] propValuePair = null;
			PropertyType propertyType = null;
			Property newProperty = null;
			Object value = null;
			
			for(int i = 0; i < propValueList.size(); i++)
			{
				logger.debug(propValueList.get(i));
				// Each entry must have the form "name=value". An entry without "=" throws
				// ArrayIndexOutOfBoundsException, and anything after a second "=" is dropped.
				propValuePair = propValueList.get(i).split("=");
				propertyType = BundlePropertyUtil.findPropertyType(propValuePair[0], propertyTypeList);
				
				value = ResourceUtils.getPropertyValueObject(propertyType, propValuePair[1]);
				newProperty = BundlePropertyUtil.createProperty(propertyType, value);
				// Properties without a value (e.g. blank dates) are not written to the bundle.
				if(newProperty.getValue()!=null){
					newProperties.add(newProperty);
				}
			}
			// If there are no valid properties, the bundle is not added to the bundle list.
			if(!newProperties.isEmpty()){
			newBundle.setProperties(newProperties);
			bundles.add(newBundle);
			}
		}
		return bundles;
	}
	
	public static ResourceSummary createFolders(String folderPath,RepositoryService repositoryService) throws Exception
	{
		
		ResourceSummary folder = null;
		
		try
		{
			
			// Get-or-create: a lookup that throws is treated as "folder absent". The folder is
			// then created and fetched again.
			folder = repositoryService.getResource(folderPath);
		}
		catch (Exception ex1)
		{
			folder = null;
		}

		if (folder == null)
		{
			ArrayList<String> list = new ArrayList<String>();
			list.add(new String(folderPath));
			repositoryService.createFolders(list);
			folder = repositoryService.getResource(folderPath);
		}

		return folder;
	}
	
}
