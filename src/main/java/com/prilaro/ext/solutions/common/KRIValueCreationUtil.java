package com.prilaro.ext.solutions.common;

import com.prilaro.apps.common.util.NameGenerator;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.apps.service.object.CreateObjectOptions;
import com.prilaro.apps.service.object.ObjectService;
import com.prilaro.apps.session.OPAppSession;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.AdminService;
import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.Bundle;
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * This Util is for creating KRI Values for the Frequencies
 * Weekly,Monthly,Quarterly,Annually
 */
public class KRIValueCreationUtil
{
	private static final Logger logger = LoggerUtilExtended.getLogger("helpers");
	private static final int weekDays = 7;

	/**
	 * This Creates the KRI Value object based on the Date calculated
	 * @param parentResource  Risk Indicator Object
	 * @param childContentType KRI Value content Type name
	 * @param copyFromTo Field Mapping from CI to KRI Value
	 * @param daysAgo Number of Days differ to calculate the KRI Value Collection Date
	 * @param opSession Session User 
	 * @return KRI Value Object Resource
	 */
	public static Resource createObject(Resource parentResource, String childContentType, String copyFromTo, String daysAgo, OpenpagesSession opSession)
	{
		// Stays null when any step below throws, because the catch only logs; callers must treat a
		// null return as "not created".
		Resource childResource = null;
		logger.debug("Entered method : createObject" + ":" + copyFromTo);
		try
		{
			ObjectService os = null;
			// The object service is only available from an OPAppSession; with any other session os
			// stays null and the create call in createFile throws, which ends up as a null return.
			if (opSession instanceof OPAppSession)
			{
				os = ((OPAppSession) opSession).getObjectService();
			} 
			AdminService adminService = opSession.getAdminService();
			MetaDataService ms = opSession.getMetaDataService();
			RepositoryService rs = opSession.getRepositoryService();
			ResourceSet resourceSet = rs.getSet("SOX.ProjectDefault");
			SetId setId = resourceSet.getSetId();

			// Bundles are built before the name is generated, so a malformed copyFromTo or daysAgo
			// value fails the whole call before any name counter is consumed.
			List<Bundle> bundleList = createBundleList(opSession.getMetaDataService(), childContentType, parentResource, copyFromTo, daysAgo);

			// The parent is passed both as the primary parent and in this list; createFile filters
			// it back out of the additional parents.
			ArrayList<Resource> parentResourceList = new ArrayList<Resource>();
			parentResourceList.add(parentResource);
			
			String descriptionKRIValue = parentResource.getDescription();

			logger.debug("parentResourceList :"+parentResourceList.size());
			String childObjectName = autoGenerateName(childContentType, parentResource.getName(), ms, adminService, opSession);

			// The child is stored as a text file, so the name must carry the .txt extension, e.g.
			// "RI-0001-Child001" becomes "RI-0001-Child001.txt". An empty or null name is passed
			// on unchanged.
			if (StringUtil.isGood(childObjectName) && !childObjectName.endsWith(".txt"))
			{
				childObjectName = childObjectName + ".txt";
			}

			logger.debug("childObjectName :" + childObjectName);

			// The session's services are fetched again here instead of reusing rs, ms and
			// adminService; they are the same services.
			childResource = createFile(childObjectName, descriptionKRIValue, childContentType, bundleList, parentResource, parentResourceList, os, opSession.getRepositoryService(), opSession.getMetaDataService(), setId, opSession.getAdminService());

			logger.debug("childResource created :" + childResource.getResourceId().getId());

		}
		catch (Exception e)
		{
			// Only the exception's toString is logged, without a stack trace, and the error is not
			// rethrown.
			logger.error("An exception has occured: " + e);
		}
		return childResource;
	}

	/**
	 * Getting the autoNameSetting from the Registry.
	 * @param contentType Content type of the object to be named
	 * @param adminService	Instance of the Admin Service 
	 * @return Auto Naming Settings
	 * @throws Exception the OpenPages SDK Exception
	 */

	private static String getAutoNameSetting(String contentType, AdminService adminService) throws Exception
	{

		// Registry key example: content type "KRI_Value" reads "/OpenPages/Applications/GRCM/Auto
		// Naming/KRI_Value/Format".
		StringBuilder autoNameRegistryEntry = new StringBuilder("/OpenPages/Applications/GRCM/Auto Naming/").append(contentType).append("/").append("Format");
		return adminService.getEntryValue(autoNameRegistryEntry.toString(), "");
	}

	private static String autoGenerateName(String resourceContentTypeName, String parentResourceName, MetaDataService metaDataService, AdminService adminService, OpenpagesSession opSession)
			throws Exception
	{
		// replaceAll takes a regex, so the dot matches any character: "RI.txt" becomes "RI", and
		// so does "RIatxt".
		parentResourceName = parentResourceName.replaceAll(".txt", "");
		HashMap<String, String> paramMap = new HashMap();

		String format = null;
		ContentTypeId contentTypeId = metaDataService.getContentTypeId(resourceContentTypeName);
		/*
		 * Attempt to get the name generation format setting from registry A
		 * setting looks like this: '%P;-Child%N3;' Where the %P will substitute
		 * the parent's name, and the %N3 will increment. A default is set if
		 * exceptions are caught
		 */
		try
		{
			format = getAutoNameSetting(resourceContentTypeName, adminService);
			logger.debug("Format  :" + format);
		}
		catch (Exception ex)
		{
			// The fallback is used only when the registry lookup throws; an empty value returned
			// by the registry is passed to the generator as it is.
			format = "%P;-Child%N3;";
			logger.error("In Exception format  :" + format);
		}

		// Set the parameters for the name generation
		paramMap.put("parent.name.key", parentResourceName);

		NameGenerator nameGenerator = new NameGenerator();
		return nameGenerator.generateName(contentTypeId, format, paramMap, opSession);
	}

	/**
	 * Handles the creation of files.
	 * 
	 * @param objectName
	 *            the file name for the new resource
	 * @param description
	 *            the description to be set on the new resource
	 * @param contentTypeName
	 *            the name of the new resource's content type
	 * @param bundles
	 *            a list of bundles that contain the content type's properties
	 * @param parentResource
	 *            the parent resource
	 * @param parentResourceList
	 *            the parent resources, used for additional parent associations
	 * @param os
	 *            the object service to create the resource from
	 * @param repositoryService
	 *            the repository service used to get a fully populated resource
	 *            after creating the file
	 * @param metaDataService
	 *            the meta data service used to get content type information
	 * @param setId
	 *            the set ID
	 * @param adminService
	 *            the admin service
	 * @return the new resource
	 * @throws Exception
	 *             thrown when an unexpected error occurs
	 */
	private static Resource createFile(String objectName, String description, String contentTypeName, List<Bundle> bundles, ResourceSummary parentResource, ArrayList<Resource> parentResourceList,
			ObjectService os, RepositoryService repositoryService, MetaDataService metaDataService, SetId setId, AdminService adminService) throws Exception
	{
		/*
		 * Determine the appropriate folder path and then use the object
		 * service to create the file. Return the new resource
		 */
		String childResourceFolderPath = computeChildResourceFolderPath(contentTypeName, parentResource, metaDataService);
		Resource newResource = null;
		ResourceSummary createdResource = null;
		logger.debug("Now Starting...");

		for (int i = 0; i < bundles.size(); i++)
		{
			logger.debug(i + ") " + bundles.get(i));
		}
		

		try
		{

			logger.debug("FINAL CREATION");
			final CreateObjectOptions options = new CreateObjectOptions();
			options.setParentObjectId(parentResource.getResourceId());
			options.setFolderFullPath(childResourceFolderPath);

			
			// The list is never empty when called from createObject, since it always holds the
			// parent.
			if(parentResourceList!=null && !parentResourceList.isEmpty()) {
				
				
				options.setAdditionalParentObjectIds(
						  
						  parentResourceList.stream()
	                      
						  				.filter( e1 -> e1.getResourceId() != parentResource.getResourceId() )
	                           
	                      .map( e1 -> e1.getResourceId() )                      
	                      
	                      .toArray( ResourceId[]::new ) );                         
			 }	                      
			

			options.setDescription(description);
			// A zero-length text/plain body is attached; the object's data lives in the bundles,
			// not in the file content.
			options.setFileInfo(objectName, "txt (text/plain)",
	                0L,new ByteArrayInputStream( new byte[0] ));
			createdResource = os.create(objectName,bundles, contentTypeName, options);
		}
		catch (ResourceExistsException e2)
		{
			logger.error("ResourceExistsException: " + e2.getMessage());
			// Both catches rethrow after logging, so createdResource is never null past this
			// block.
			throw e2;
		}
		catch (Exception e)
		{
			logger.error("Exception while creating Resource::: " + e);
			throw e;
		}
		// os.create returns only a summary; the full resource is read back so the caller can see
		// its properties.
		ResourceId createdResourceId = createdResource.getResourceId();
		/*
		 * Get the full resource back from the repository. This is needed to
		 * get property information.
		 */
		newResource = repositoryService.getResource(createdResourceId, new ResourceOptions());

		return newResource;
	}

	/**
	 * Gets a content type ID by its name.
	 * 
	 * @param metaDataService
	 *            the meta data service used to get content type information
	 * @param contentTypeName
	 *            the name to get a content type ID for
	 * @return the content type ID that corresponds to the given name
	 * @throws Exception
	 *             when an error occurs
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
		}
		return contentTypeId;
	}

	/**
	 * Computes the folder path of the child resource to be created based on the
	 * child's object type and its parent resource. This ensures that the file
	 * is created in the correct folder.
	 *
	 * @param childObjectType
	 *            the name of the child's content type
	 * @param parentResource
	 *            the parent resource
	 * @param metaDataService
	 *            the meta data service used to get content type information
	 * @return the computed folder path
	 * @throws Exception
	 *             when an error occurs
	 */
	private static String computeChildResourceFolderPath(String childObjectType, ResourceSummary parentResource, MetaDataService metaDataService) throws Exception
	{
		// strip off the root folder path from the parent's full path
		String parentRelativePath = getRelativePath(parentResource, metaDataService);

		// attach the relative path to the target object's root folder
		// to return the correct path
		return getTargetObjectFolderPath(parentRelativePath, childObjectType, metaDataService);
	}

	/**
	 * Builds the target object's full folder path by applying a relative path
	 * to its root folder. Used to help build an object's full folder path when
	 * the parent's relative path is known.
	 * 
	 * @param relativePath
	 *            the relative path that will be used to create the new full
	 *            path
	 * @param targetContentType
	 *            the object's content type name used to get the root folder
	 *            path
	 * @param metaDataService
	 *            the meta data service used to get content type information
	 * @return the target object's full folder path
	 * @throws Exception
	 *             when an error occurs
	 */
	private static String getTargetObjectFolderPath(String relativePath, String targetContentType, MetaDataService metaDataService) throws Exception
	{
		String objectRootPath = metaDataService.getContentTypeSummary(targetContentType).getRootFolderPath();
		// Example: root "/KRI Values" and relative path "Library/RI-1" give "/KRI
		// Values/Library/RI-1". A null root becomes the literal text "null".
		String targetObjectPath = new StringBuilder(String.valueOf(objectRootPath)).append("/").append(relativePath).toString();
		return targetObjectPath;
	}

	/**
	 * Calculates the relative path of the object by using its root folder path
	 * 
	 * @param resource
	 *            the resource to get a relative path for
	 * @param metaDataService
	 *            the meta data service used to get content type information
	 * @return the new object's relative path
	 * @throws Exception
	 *             when an error occurs
	 */
	private static String getRelativePath(ResourceSummary resource, MetaDataService metaDataService) throws Exception
	{
		String resourceFullPath = resource.getFullPath();
		String rootFolderPath = metaDataService.getContentTypeSummary(resource.getContentTypeId()).getRootFolderPath();
		// The trailing slash is added so the root and its separator are removed together, e.g.
		// "/Risk Indicators/" stripped from "/Risk Indicators/Lib/RI-1.txt" leaves "Lib/RI-1.txt".
		rootFolderPath = new StringBuilder(String.valueOf(rootFolderPath)).append("/").toString();
		// The root path is used as a regex and removed wherever it occurs, not just as a prefix.
		String relativePath = resourceFullPath.replaceAll(rootFolderPath, "");
		// The file name is dropped: "Lib/RI-1.txt" becomes "Lib", and "RI-1.txt" with no slash
		// becomes "".
		if (relativePath.indexOf(".txt") > -1)
		{
			relativePath = relativePath.indexOf("/") > -1 ? relativePath.substring(0, relativePath.lastIndexOf("/")) : "";
		}
		return relativePath;
	}

	/**
	 * Creates bundles
	 * 
	 * @param metaDataService
	 *            the metaDataService
	 * @param targetContentTypeName
	 *            the name of the content type to create bundles for
	 * @param primaryResource
	 *            the parent's resource
	 * @return the list bundles
	 * @throws Exception
	 *             when an error occurs
	 */
	private static List<Bundle> createBundleList(MetaDataService metaDataService, String targetContentTypeName, Resource primaryResource, String defaultFields, String daysAgo) throws Exception
	{

		List<Bundle> bundleList = new ArrayList<Bundle>();
		ArrayList<Property> properties = null;
		Map<String, Object> configFieldValueMap = new java.util.HashMap<String, Object>();
		logger.debug("defaultFields" + defaultFields);

		if (isNotNull(defaultFields))
		{
			// Format is "Bundle.Field=value;Bundle.Field2=CALCULATE:freqField,offsetField". Empty
			// segments, such as one after a trailing semicolon, are skipped.
			String[] fieldSplit = defaultFields.split(";");
			logger.debug("fieldSplit" + fieldSplit);
			if (fieldSplit != null)
			{
				for (String fieldStr : fieldSplit)
				{
					if (fieldStr != null && fieldStr.length() > 0)
					{
						String[] fieldValue = fieldStr.split("\\=");
						// A segment without "=" throws ArrayIndexOutOfBoundsException. A value
						// containing "=" is split and only the text before that "=" is kept. If a
						// key repeats, the later value wins.
						configFieldValueMap.put(fieldValue[0], fieldValue[1]);
						logger.debug("fieldValue[0]" + fieldValue[0] + "fieldValue[1]" + fieldValue[1]);
					}
				}
			}
		}
		logger.debug("configFieldValueMap changed: " + configFieldValueMap.toString());
		logger.debug("configFieldValueMap changed: " + configFieldValueMap.toString());
		List<BundleType> bundleTypeList = metaDataService.getContentType(targetContentTypeName).getBundleTypes();
		for (BundleType bundleType : bundleTypeList)
		{
			properties = new ArrayList<Property>();
			List<PropertyType> pTypeList = bundleType.getPropertyTypes();
			for (PropertyType ptype : pTypeList)
			{
				// Every property starts from its type's default, so fields missing from the
				// configuration keep that default.
				Property newProp = new Property(ptype.getDefaultValue(), ptype);
				// Keys in the configuration must use this "BundleName.PropertyName" form to match.
				String propFullyQualifiedName = bundleType.getName() + "." + newProp.getName();
				logger.debug("propFullyQualifiedName : " + propFullyQualifiedName);

				// 1. get mapped fields from configuration
				// 2. get the value of mapped field
				// 3. if property present in config, set value on new resource
				// as per config
				// 4. otherwise keep the default value on new resource

				Object value = configFieldValueMap.get(propFullyQualifiedName);
				logger.debug("value: " + value);

				if (value != null)
				{

					String propValue = value.toString();
					logger.debug("propValue: " + propValue);

					if (propValue.startsWith("CALCULATE"))
					{
						logger.debug("propValue 1: " + propValue);
						logger.debug("CALCULATE: CALCULATE" + " --- " + propValue);
						// "CALCULATE:a,b" passes "a,b" on; a "CALCULATE" with no colon throws
						// here.
						String[] fieldValue = propValue.split(":");
						String fieldsKRI = fieldValue[1];						
						setExpectedDate(newProp, primaryResource, daysAgo, fieldsKRI);
					}
					else
					{
						logger.debug("propValue 2: " + propValue);
						Object newPropValue = getNewPropValueFromFullyQualifiedName(primaryResource, propValue, newProp);
						newProp.setValue(newPropValue);
						logger.debug("after setPropertyValue: " + propFullyQualifiedName + " --- " + newPropValue);
					}
				}
				properties.add(newProp);
			}

			bundleList.add(new Bundle(properties, bundleType));

		}
		return bundleList;
	}
	
	
	/**
	 * Capturing the EXPECTED_DATE based on the KRI Configuration data, Days Ago,  KRI Object Date.
	 * 
	 * @param newProp Collection Date field to set
	 * @param primaryResource KRI Object
	 * @param daysAgo Number of days before creation of object
	 * @param fieldsKRI Comma separated names of the frequency field and the frequency offset field.
	 * @throws Exception the OpenPages SDK Exception
	 */
	private static void setExpectedDate(Property newProp, Resource primaryResource,String daysAgo, String fieldsKRI) throws Exception
	{
		// Two comma-separated names are required, the frequency field first and then the offset
		// field; fewer throws ArrayIndexOutOfBoundsException.
		String[] kriFields =fieldsKRI.split("\\,");
		Object frequency = ResourceUtils.getPropertyValue(primaryResource, kriFields[0]);
		Object frequencyOffset = ResourceUtils.getPropertyValue(primaryResource, kriFields[1]);
		logger.debug("frequency  : " + frequency);
		logger.debug("frequency  : " + frequencyOffset);
		// When the offset field is empty it stays -1, and the lenient Calendar then rolls back
		// from the day before the first of the month or year.
		int freqOffset = -1;
		int daysAgoNum = 0;
		if (frequencyOffset != null) {
			freqOffset = Integer.parseInt(frequencyOffset.toString());
		}

		if(StringUtil.isGood(daysAgo)){
			daysAgoNum = Integer.parseInt(daysAgo);
		}			
		String frequencyStr = null;
		if(frequency != null) {
			frequencyStr = frequency.toString();
		}
		
		


		Calendar cal = Calendar.getInstance();
		// The base date is today minus daysAgo days, e.g. daysAgo "3" on the 10th gives the 7th.
		// An empty or null daysAgo means today.
		cal.add(Calendar.DAY_OF_YEAR, -daysAgoNum);
		logger.debug("cal value : " + new Timestamp(cal.getTimeInMillis()));
		if ("Weekly".equals(frequencyStr))
		{
			logger.debug("frequency weekly today's day : " + cal.get(Calendar.DAY_OF_WEEK));
			// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday). An offset of 7 or 0 is set directly
			// within the current week, with no roll forward.
			if (freqOffset%7==0)
			{
				cal.set(Calendar.DAY_OF_WEEK,freqOffset);
			}
			else
			{
				// When today is already past the target weekday, the target moves to next week:
				// with the offset set to Tuesday (3) and today Thursday (5), the result is next
				// Tuesday.
				if (cal.get(Calendar.DAY_OF_WEEK) > freqOffset%7 )
				{
					cal.add(Calendar.WEEK_OF_YEAR,1);
					cal.set(Calendar.DAY_OF_WEEK, freqOffset);
				}
				else{
					cal.set(Calendar.DAY_OF_WEEK, freqOffset);
				}
			}
		}
		else if ("Monthly".equals(frequencyStr))
		{
			logger.debug("frequency monthly  : ");
			// Example: offset 15 on the 20th gives the 15th of next month; on the 10th it gives
			// the 15th of this month.
			if (cal.get(Calendar.DAY_OF_MONTH) > freqOffset)
			{
				// Setting MONTH to 12 in December rolls over into January of the next year,
				// because Calendar is lenient.
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
				cal.set(Calendar.DAY_OF_MONTH, freqOffset);
			}
			else
			{
				cal.set(Calendar.DAY_OF_MONTH, freqOffset);				
							
			}	
		}
		else if ("Quarterly".equals(frequencyStr))
		{
			// The quarter start month comes from IndicatorsDateUtil; the offset is then applied as
			// a day of that month.
			int month = IndicatorsDateUtil.getQuarterInMonth(cal.get(Calendar.MONTH));

		    if(IndicatorsDateUtil.getCurrentQuarterDate(cal,IndicatorsDateUtil.getQuarterInMonth(cal.get(Calendar.MONTH)))> freqOffset)		
		    {
				cal.set(Calendar.MONTH, IndicatorsDateUtil.getQuarterInMonth(cal.get(Calendar.MONTH))+3);
				cal.set(Calendar.DAY_OF_MONTH, freqOffset);
		    }		
		    else {
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DAY_OF_MONTH, freqOffset);		    	
		    }		
		}
		else if ("Annually".equals(frequencyStr))
		{						
			// Here the offset is a day of the year, e.g. 90 on day 100 gives day 90 of the
			// following year.
			if (cal.get(Calendar.DAY_OF_YEAR) > freqOffset)
			{
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)+1);			
				cal.set(Calendar.DAY_OF_YEAR, freqOffset);
			}
			else
			{
				cal.set(Calendar.DAY_OF_YEAR, freqOffset);				
			}
		}
		// The time of day is whatever the current clock shows; it is not truncated to midnight.
		Timestamp ts = new Timestamp(cal.getTimeInMillis());
		newProp.setValue(ts);
		logger.debug("set date equals  : " + ts);
	}

	/**
	 * Checks if the string is not null or equal to an empty string.
	 * 
	 * @param string
	 *            the string to check
	 * @return whether the string is neither null nor empty
	 */
	private static boolean isNotNull(String string)
	{
		// Whitespace-only strings also count as empty.
		return (string == null || string.trim().equals("")) ? false : true;
	}

	/**
	 * Get new property value from fully qualified property name. handle the
	 * case when the qualified name is not fully qualified. e.g. str-violent is
	 * selected instead of Instruction Letters.str-violent
	 *
	 * @param parentResource
	 *            the parent resource
	 * @param qualifiedName
	 *            the fully qualified name of the property
	 * @param newProp
	 *            the new property to be created
	 * @return new property value
	 * @throws Exception
	 *             when error occurs
	 */
	private static Object getNewPropValueFromFullyQualifiedName(Resource parentResource, String qualifiedName, Property newProp) throws Exception
	{
		
		// A name without a dot is taken as a literal enum option name for the new property, not as
		// a field to copy from the parent.
		if (!qualifiedName.contains("."))
		{
			Integer enumValueFromName = ResourceUtils.getEnumValueFromName(qualifiedName,newProp);
			return enumValueFromName;
		}
		else
		{
			Property prop = ResourceUtils.getProperty(parentResource, qualifiedName);
			
			// data type 7: enumerated string
			if (prop.getPropertyType().getDataType() == 7)
			{
				Object value = ResourceUtils.getPropertyValue(parentResource, qualifiedName);
				if (value != null)
				{
					Integer enumValueFromName = ResourceUtils.getEnumValueFromName(value.toString(),newProp);
					return enumValueFromName;
				}

			}
			Object value = ResourceUtils.getPropertyValue(parentResource, qualifiedName);
			return value;
		}
	}
}
