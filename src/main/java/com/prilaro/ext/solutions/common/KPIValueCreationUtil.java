/*
 * Creates an empty text-file object of a given type under a parent resource, with its fields
 * filled from a configuration string of "bundle.property=value" entries. createObject gets the
 * services from the session and builds the field bundles with createBundleList. It then names the
 * object through autoGenerateName and a registry format, and hands everything to createFile.
 * createFile places the object in a folder that mirrors the parent's folder, below the child
 * type's root, and then reloads it. A field's value is either taken from the parent or, for
 * "CALCULATE:" entries, is a due date that setExpectedDate derives from the parent's frequency and
 * offset fields with IndicatorsDateUtil.
 */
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

public class KPIValueCreationUtil {

	private static final Logger logger = LoggerUtilExtended.getLogger("helpers");
	/**
	 * Used only as the modulus in the Weekly branch of setExpectedDate.
	 */
	private static final int weekDays =7;
	
	/**
	 * Returns the reloaded child resource, or null when any step throws, because every exception
	 * is logged here and not rethrown. periodInDays reaches setExpectedDate as the number of days
	 * to move the base date back from today.
	 */
	public static Resource createObject(Resource parentResource,
			String childObjectType, String defaultFields, String periodInDays, OpenpagesSession opSession) {

		Resource childResource = null;
		logger.debug("Entered method : createObject :" + defaultFields);
		try {

			ObjectService os = null;
			// The ObjectService comes only from an OPAppSession, and createFile calls create on
			// it.
			if (opSession instanceof OPAppSession) {
				os = ((OPAppSession) opSession).getObjectService();
			}

			AdminService adminService = opSession.getAdminService();

			MetaDataService ms = opSession.getMetaDataService();

			RepositoryService rs = opSession.getRepositoryService();

			ResourceSet resourceSet = rs.getSet("SOX.ProjectDefault");

			SetId setId = resourceSet.getSetId();

			List<Bundle> bundleList = createBundleList(opSession.getMetaDataService(), childObjectType, parentResource, defaultFields, periodInDays);

			// The list holds only the parent; createFile drops entries whose ResourceId is the
			// parent's own, so it yields no additional parents unless that comparison fails.
			ArrayList<Resource> parentResourceList = new ArrayList<Resource>();
			parentResourceList.add(parentResource);
			
			String descriptionKPIValue = parentResource.getDescription();
			
			logger.debug("parentResourceList :" + parentResourceList.size());
			// The name is built before the bundles are used, and the parent's name is the only
			// parameter passed to the generator.
			String childObjectName = autoGenerateName(childObjectType, parentResource.getName(), ms, adminService, opSession);
			// append .txt extension if missing
			if (StringUtil.isGood(childObjectName) && !childObjectName.endsWith(".txt")) {
				childObjectName = childObjectName + ".txt";
			}

			logger.debug("childObjectName :" + childObjectName);
			childResource = createFile(childObjectName, descriptionKPIValue, childObjectType, bundleList, parentResource, parentResourceList, os,
					opSession.getRepositoryService(), opSession.getMetaDataService(), setId, opSession.getAdminService());
			logger.debug("childResource created :" + childResource.getResourceId().getId());

		} catch (Exception e) {
			logger.error("An exception has occured: " + e);
		}

		return childResource;
	}

	private static String getAutoNameSetting(String contentType, AdminService adminService) throws Exception {
		// The registry key is built from the content type name, so type X reads
		// "/OpenPages/Applications/GRCM/Auto Naming/X/Format".
		String autoNameRegistryEntry = new StringBuilder("/OpenPages/Applications/GRCM/Auto Naming/").append(contentType).append("/").append("Format").toString();
		return adminService.getEntryValue(autoNameRegistryEntry, "");
	}

	/**
	 * The format is read from the registry, and if that lookup throws, a fixed default format is
	 * used. The parent name is passed under "parent.name.key", the only entry in the parameter
	 * map.
	 */
	private static String autoGenerateName(String resourceContentTypeName, String parentResourceName, MetaDataService metaDataService, AdminService adminService,
			OpenpagesSession opSession) throws Exception {
		// remove .txt extension from parent name
		parentResourceName = parentResourceName.replaceAll(".txt", "");
		HashMap<String, String> paramMap = new HashMap<String, String>();
		String format = null;
		ContentTypeId contentTypeId = metaDataService.getContentTypeId(resourceContentTypeName);

		try {
			format = getAutoNameSetting(resourceContentTypeName, adminService);
			logger.debug("Format  :" + format);
		} catch (Exception ex) {
			// fall back to the default format
			format = "%P;-Child%N3;";
			logger.error("In Exception format  :" + format);
		}

		paramMap.put("parent.name.key", parentResourceName);

		NameGenerator nameGenerator = new NameGenerator();
		return nameGenerator.generateName(contentTypeId, format, paramMap, opSession);
	}

	/**
	 * Exceptions are logged and rethrown, so createObject's catch decides the outcome. The object
	 * is created through ObjectService, and the resulting summary's ID is then used to load the
	 * full Resource from the repository.
	 */
	private static Resource createFile(String objectName, String description, String contentTypeName, List<Bundle> bundles, ResourceSummary parentResource, ArrayList<Resource> parentResourceList, ObjectService os, RepositoryService repositoryService, MetaDataService metaDataService, SetId setId,
			AdminService adminService) throws Exception {

		String childResourceFolderPath = computeChildResourceFolderPath(contentTypeName, parentResource, metaDataService);
		Resource newResource = null;
		ResourceSummary createdResource = null;
		try {
			CreateObjectOptions options = new CreateObjectOptions();
			options.setParentObjectId(parentResource.getResourceId());
			options.setFolderFullPath(childResourceFolderPath);
			if (parentResourceList != null && !parentResourceList.isEmpty()) {
				// Keeps every listed parent whose ResourceId is not the same reference as the main
				// parent's, and passes their IDs as extra parents.
				options.setAdditionalParentObjectIds(parentResourceList
						.stream()
						.filter(e -> e.getResourceId() != parentResource
								.getResourceId())
						.map(e -> e.getResourceId()).toArray(ResourceId[]::new));
			}

			options.setDescription(description);

			String fileFormat = "txt (text/plain)";

			// The file content is an empty stream of length 0; the object's data lives only in the
			// bundles.
			options.setFileInfo(objectName, fileFormat, 0L,
					new ByteArrayInputStream(new byte[] {}));

			createdResource = os.create(objectName, bundles, contentTypeName,
					options);

		} catch(ResourceExistsException e2) {
			logger.error("ResourceExistsException: " + e2.getMessage());
			throw e2;
		} catch (Exception e) {
			logger.error("Exception while creating Resource::: " + e);
			throw e;
		}

		ResourceId createdResourceId = createdResource.getResourceId();
		newResource = repositoryService.getResource(createdResourceId, new ResourceOptions());

		return newResource;
	}

	private static ContentTypeId getContentTypeId(MetaDataService _ms,
			String contentTypeName) throws Exception {

		ContentTypeId contentTypeId = null;

		try {
			contentTypeId = _ms.getContentTypeId(contentTypeName);
		} catch (Exception e) {
		}

		return contentTypeId;
	}

	/**
	 * Joins the child type's root folder and the parent's relative folder. Example: parent
	 * "/RootA/X/Y/P.txt" with root "/RootA" gives "X/Y", and child root "/RootB" gives
	 * "/RootB/X/Y".
	 */
	private static String computeChildResourceFolderPath(
			String childObjectType,
			ResourceSummary parentResource,
			MetaDataService metaDataService) throws Exception {

		String parentRelativePath = getRelativePath(parentResource,
				metaDataService);

		return getTargetObjectFolderPath(parentRelativePath, childObjectType,
				metaDataService);

	}

	private static String getTargetObjectFolderPath(String relativePath,
			String targetContentType, MetaDataService metaDataService)
			throws Exception {

		String objectRootPath = metaDataService.getContentTypeSummary(
				targetContentType).getRootFolderPath();

		String targetObjectPath = new StringBuilder(String.valueOf(objectRootPath))
				.append("/").append(relativePath).toString();

		return targetObjectPath;
	}

	private static String getRelativePath(ResourceSummary resource,
			MetaDataService metaDataService) throws Exception {
		// The path relative to the type's root is found by removing the root plus "/" from the
		// full path.
		String resourceFullPath = resource.getFullPath();

		String rootFolderPath = metaDataService.getContentTypeSummary(
				resource.getContentTypeId()).getRootFolderPath();

		rootFolderPath = new StringBuilder(String.valueOf(rootFolderPath)).append("/")
				.toString();

		// replaceAll treats rootFolderPath as a regular expression, so regex characters in folder
		// names change the match.
		String relativePath = resourceFullPath.replaceAll(rootFolderPath, "");

		// exclude text file extension from relative path
		if (relativePath.indexOf(".txt") > -1)
			relativePath = relativePath.indexOf("/") > -1 ? relativePath.substring(0,
					relativePath.lastIndexOf("/")) : "";

		return relativePath;
	}

	/**
	 * Produces one Bundle for each bundle type of the target content type, holding a Property for
	 * each property type. Every property starts from its type's default value and is overridden
	 * only when the configuration map has its key "bundleName.propertyName".
	 */
	private static List<Bundle> createBundleList(MetaDataService _ms,
			String targetContentTypeName, Resource primaryResource,
			String defaultFields, String daysAgo) throws Exception {

		List<Bundle> bundleList = new ArrayList<Bundle>();
		ArrayList<Property> properties = null;

		Map<String, Object> configFieldValueMap = new HashMap<String, Object>();

		logger.debug("defaultFields" + defaultFields);
		/*
		 * Format: "bundle type name.property name=value;"
		 */

		if (isNotNull(defaultFields)) {
			// separate values
			String[] fieldSplit = defaultFields.split(";");
			logger.debug("fieldSplit" + fieldSplit);
			if (fieldSplit != null) {
				for (String fieldStr : fieldSplit) {
					// Each non-empty entry must contain '=', or reading fieldValue[1] throws. A
					// repeated key keeps its last value.
					if (fieldStr != null && fieldStr.length() > 0) {
						// separate property name and value
						String[] fieldValue = fieldStr.split("\\=");
						// first index - key
						configFieldValueMap.put(fieldValue[0], fieldValue[1]);
						logger.debug("fieldValue[0]" + fieldValue[0] + "fieldValue[1]" + fieldValue[1]);
					}
				}
			}
		}

		logger.debug("configFieldValueMap changed: "
				+ configFieldValueMap.toString());

		logger.debug("configFieldValueMap changed: "
				+ configFieldValueMap.toString());
		List<BundleType> bundleTypeList = _ms.getContentType(
				targetContentTypeName).getBundleTypes();
		for (BundleType bundleType : bundleTypeList) {

			properties = new ArrayList<Property>();

			List<PropertyType> pTypeList = bundleType.getPropertyTypes();

			for (PropertyType ptype : pTypeList) {

				// create new property with default value
				Property newProp = new Property(ptype.getDefaultValue(), ptype);
				// construct key to compare against configFiledValueMap
				String propFullyQualifiedName = bundleType.getName() + "."
						+ newProp.getName();
				logger.debug("propFullyQualifiedName : "
						+ propFullyQualifiedName);
				// get value from configFieldValueMap
				Object value = configFieldValueMap.get(propFullyQualifiedName);
				logger.debug("value: " + value);
				// if not null, the property needs to be copied from one object
				// to another
				if (value != null) {
					String propValue = value.toString();
					logger.debug("propValue: " + propValue);

					// if calculated (special case)
					if (propValue.startsWith("CALCULATE")) { 
						logger.debug("propValue 1: " + propValue);
						logger.debug("CALCULATE: CALCULATE --- " + propValue);
						String[] fieldValue = propValue.split(":");
						String fieldsKPI = fieldValue[1];
	
						// compute the expected date from the frequency and offset fields
						setExpectedDate(newProp, primaryResource, daysAgo, fieldsKPI);
					}
					else
					{
						logger.debug("propValue 2: " + propValue);
						// if not calculated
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
	 * The base date is now minus daysAgo days. freqOffset stays -1 when the offset field is null,
	 * and a frequency outside the four names leaves the base date unchanged. The result is always
	 * written to newProp as a Timestamp.
	 */
	private static void setExpectedDate(Property newProp, Resource primaryResource, String daysAgo, String fieldsKPI) throws Exception {
		String[] kpiFields = fieldsKPI.split("\\,");
		
		Object frequency = ResourceUtils.getPropertyValue(primaryResource, kpiFields[0]);
		Object frequencyOffset = ResourceUtils.getPropertyValue(primaryResource, kpiFields[1]);
		
		logger.debug("frequency  : " + frequency);
		logger.debug("frequency  : " + frequencyOffset);

		int freqOffset = -1;
		int daysAgoNum = 0;
		
		if (frequencyOffset != null) 
		{
			freqOffset = Integer.parseInt(frequencyOffset.toString());
		}
		
		if (StringUtil.isGood(daysAgo)) 
		{
			daysAgoNum = Integer.parseInt(daysAgo);
		}
		
		String frequencyStr = null;
		
		if (frequency != null) {frequencyStr = frequency.toString();}
		
		Calendar cal = Calendar.getInstance(); // creates calendar
		cal.add(Calendar.DAY_OF_YEAR, -daysAgoNum);
		
		logger.debug("cal value : " + new Timestamp(cal.getTimeInMillis()));
		

		/* Monday 2
		 * Tuesday 3
		 * Wednesday 4
		 * Thursday 5
		 * Friday 6
		 * Saturday 7
		 * Sunday 1
		*/   

		if ("Weekly".equals(frequencyStr))
		{
			logger.debug("frequency weekly today's day : " + cal.get(Calendar.DAY_OF_WEEK));
			// The offset is a DAY_OF_WEEK value. Example: base Thursday (5) and offset 3 (Tuesday)
			// gives 5 > 3, so it moves to next week's Tuesday; an offset of 7 is set within the
			// current week.
			if (freqOffset % weekDays == 0)
			{
				cal.set(Calendar.DAY_OF_WEEK, freqOffset);
			}
			else 	if (cal.get(Calendar.DAY_OF_WEEK) > (freqOffset % weekDays))
			{
				cal.add(Calendar.WEEK_OF_YEAR, 1);
				cal.set(Calendar.DAY_OF_WEEK, freqOffset);
			}
			else
			{
				cal.set(Calendar.DAY_OF_WEEK, freqOffset);
			}
			
		}
		else if ("Monthly".equals(frequencyStr))
		{
			logger.debug("frequency monthly  : ");
		
			// The offset is a day of the month. Example: base on the 20th with offset 15 moves to
			// the 15th of the next month; lenient Calendar rolls month 12 into January of the next
			// year.
			if (cal.get(Calendar.DATE) > freqOffset)
			{
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
				cal.set(Calendar.DATE, freqOffset);
			}
			else
			{
				cal.set(Calendar.DATE, freqOffset);
			}
			
		}
		else if ("Quarterly".equals(frequencyStr))
		{
			// getCurrentQuarterDate moves cal to the quarter's first month and back to the
			// original month and day, so cal is unchanged when this comparison is made.
			int month = IndicatorsDateUtil.getQuarterInMonth(cal.get(Calendar.MONTH));
			if (IndicatorsDateUtil.getCurrentQuarterDate(cal, IndicatorsDateUtil.getQuarterInMonth(cal.get(Calendar.MONTH))) > freqOffset)
			{
				// Lenient Calendar lets a DATE past the month's end roll forward, so the offset
				// counts days from the quarter start. Example: 10 May gives day 40 of the quarter;
				// offset 45 is not smaller, so April with DATE 45 becomes 15 May.
				cal.set(Calendar.MONTH, (IndicatorsDateUtil.getQuarterInMonth(cal.get(Calendar.MONTH)) + 3));
				cal.set(Calendar.DATE, freqOffset);
			}
			else
			{
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DATE, freqOffset);
			}
		}
		else if ("Annually".equals(frequencyStr))
		{
			// The offset is a day of the year, and a day already passed moves to that day-of-year
			// in the next year.
			if (cal.get(Calendar.DAY_OF_YEAR) > freqOffset)
			{
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
				cal.set(Calendar.DAY_OF_YEAR, freqOffset);
			}
			else
			{
				cal.set(Calendar.DAY_OF_YEAR, freqOffset);
			}
		}

		Timestamp ts = new Timestamp(cal.getTimeInMillis());

		newProp.setValue(ts);

		logger.debug("set date equals  : " + ts);
		
		
	}
	
	
	private static boolean isNotNull(String string) {
		// Blank strings made only of whitespace count as absent, as null does.
		return string != null && !string.trim().equals("");
	}

	/**
	 * A name without '.' is treated as an enum value name of the new property. A dotted name reads
	 * the parent's field; when that field's data type code is 7 and its value is non-null, the
	 * value's text is mapped by name onto the new property's enum.
	 */
	private static Object getNewPropValueFromFullyQualifiedName(Resource parentResource, String qualifiedName, Property newProp)  throws Exception {

		if (!qualifiedName.contains(".")) {
			Integer enumValueFromName = ResourceUtils.getEnumValueFromName(
					qualifiedName, newProp);
			return enumValueFromName;

		} else {
			Property prop = ResourceUtils.getProperty(parentResource, qualifiedName);
			if (prop.getPropertyType().getDataType() == 7) {
				Object value = ResourceUtils.getPropertyValue(parentResource, qualifiedName);
				if (value != null) {
					Integer enumValueFromName = ResourceUtils
							.getEnumValueFromName(value.toString(), newProp);
					return enumValueFromName;
				}

			}
		}

		// Reached for a dotted name whose type code is not 7, or whose value is null, and returns
		// the parent's value as read.
		Object value = ResourceUtils.getPropertyValue(parentResource,
				qualifiedName);

		return value;
	}
}
