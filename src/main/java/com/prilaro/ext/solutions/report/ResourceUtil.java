package com.prilaro.ext.solutions.report;

import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.apps.service.object.CreateObjectOptions;
import com.prilaro.apps.service.object.ObjectService;
import com.prilaro.aurora.util.ArgUtil;
import com.prilaro.ext.solutions.common.PRCComparator;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.AdminService;
import com.prilaro.sdk.application.repository.ObjectSW;
import com.prilaro.sdk.application.util.ObjectNameUtil;
import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.AccessDeniedException;
import com.prilaro.sdk.repository.Bundle;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.LocationNotFoundException;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceExistsException;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceNameInvalidException;
import com.prilaro.sdk.repository.ResourceOptions;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.repository.SetId;
import com.prilaro.sdk.search.ContentTypeCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Some utility methods for resources.
 */
public class ResourceUtil
{
    protected static final String PARAM_RESOURCE = "resource";

    protected static final String PARAM_BUNDLE_NAME = "bundleName";

    /**
     * Retrieves the resource for the given resource ID.
     * 
     * @param strResourceId
     *            the resource ID.
     * @param repositoryService
     *            the repository service
     * @return the resource, or null if it could not be retrieved
     */
    public static Resource getResource(
            String strResourceId,
            RepositoryService repositoryService)
    {
        try
        {
            // A non-numeric ID throws NumberFormatException, which the catch below turns into a
            // null return, as it does for any repository failure.
            ResourceId resourceId = new ResourceId(Long.parseLong(strResourceId));
            Resource resource = repositoryService.getResource(resourceId, new ResourceOptions());
            return resource;

        }
        catch (Exception e)
        {
            // The failure is only printed, so callers must treat a null return as "not found or
            // not readable" and cannot tell the two apart.
            e.printStackTrace();
        }
        return null;

    }
    

    /**
     * Retrieves the property type.
     * 
     * @param bundleName
     *            the property bundle.
     * @param propertyName
     *            the property name.
     * 
     * @return the property type.
     * 
     * @throws Exception
     */
    public static PropertyType getPropertyType(
            String bundleName,
            String propertyName,
            MetaDataService ms)
                    throws Exception
    {
        // If the bundle type lookup yields null, the next line throws NullPointerException before
        // the property lookup is made.
        BundleType bundleType = ms.getBundleType(bundleName);

        return ms.getPropertyType(bundleType.getBundleTypeId(), propertyName);
    }

    /**
     * Same as the three-argument form with throwIfFieldNotFound false, so a missing bundle or
     * property gives null rather than an exception.
     */
    public static String getPropertyValue(
            Resource resource,
            String bundleProp)
                    throws Exception
    {
        return getPropertyValue(resource, bundleProp, false);
    }

    /**
     * The bundleProp string is "Bundle.Property", for example "System Fields.Name". Null is
     * returned for a null resource, a blank spec or a null stored value.
     */
    public static String getPropertyValue(
            Resource resource,
            String bundleProp,
            boolean throwIfFieldNotFound)
                    throws Exception,
                    NoSuchFieldException
    {
        if (resource == null || !StringUtil.isGood(bundleProp))
        {
            return null;
        }

        // The split takes a regex, so the dot is escaped. A spec with no dot gives a single part
        // and the next-but-one line throws ArrayIndexOutOfBoundsException. Any text after a second
        // dot is ignored.
        String[] bundlePropParts = bundleProp.split("\\.");
        String bundleName = bundlePropParts[0];
        String propertyName = bundlePropParts[1];

        String value = null;

        // System fields are simple.
        if (StringConstants.SystemFields.BUNDLE_NAME.equals(bundleName))
        {
            if (StringConstants.SystemFields.LOCATION.equals(propertyName))
            {
                value = resource.getFullPath();
            }
            else if (StringConstants.SystemFields.NAME.equals(propertyName))
            {
                value = resource.getName();
            }
            else if (StringConstants.SystemFields.DESCRIPTION.equals(propertyName))
            {
                value = resource.getDescription();
            }
            else if (StringConstants.SystemFields.CREATION_DATE.equals(propertyName))
            {
                // The date and user values are rendered with toString, so their format is whatever
                // those types print; a null date or user throws NullPointerException here.
                value = resource.getCreationDate().toString();
            }
            else if (StringConstants.SystemFields.MODIFICATION_DATE.equals(propertyName))
            {
                value = resource.getModifiedDate().toString();
            }
            else if (StringConstants.SystemFields.CREATED_BY.equals(propertyName))
            {
                value = resource.getCreator().toString();
            }
            else if (StringConstants.SystemFields.MODIFIED_BY.equals(propertyName))
            {
                value = resource.getModifiedById().toString();
            }

            return value;
        }

        // handle properties on other bundles.
        Property property = null;
        // Only the first bundle whose type name matches is used.
        Bundle bundle = getBundle(resource, bundleName);
        if (bundle != null)
        {
            property = bundle.getProperty(propertyName);
        }

        if (property == null)
        {
            // A missing bundle and a missing property on a present bundle are reported the same
            // way, by the full bundleProp text.
            if (throwIfFieldNotFound)
            {
                throw new NoSuchFieldException(bundleProp);
            }
            else
            {
                return null;
            }
        }

        Object objectVal = property.getValue();

        if (objectVal == null)
        {
            return null;
        }

        PropertyType propertyType = property.getPropertyType();

        // data type 7 is an enumerated property
        if (propertyType.getDataType() == 7)
        {
            // The stored enum value is parsed as an int; a non-numeric value throws
            // NumberFormatException, and a value with no matching EnumVal throws
            // NullPointerException when its name is read.
            EnumType enumType = propertyType.getEnumType();

            // the stored value is parsed as the enum's integer value
            int intValue = Integer.parseInt(objectVal.toString());

            EnumVal enumVal = enumType.getValueByValue(intValue);

            // The enum's display name is returned, not its stored integer.
            value = enumVal.getName();
        }
        else
        {
            value = objectVal.toString();
        }

        return value;
    }

    /**
     * Retrieves the First Property bundle from the given resource.
     * 
     * @param resource
     *            the resource to retrieve the bundle from.
     * @param bundleName
     *            the name of the bundle to retrieve.
     * @return the bundle.
     * @throws Exception
     */
    public static Bundle getBundle(
            Resource resource,
            String bundleName)
                    throws Exception
    {
        // Both arguments are checked up front so a null fails at the call rather than inside the
        // bundle loop.
        ArgUtil.checkForNull(resource, PARAM_RESOURCE);
        ArgUtil.checkForNull(bundleName, PARAM_BUNDLE_NAME);
        // Bundles are read from the latest version only, so values on older versions are never
        // seen.
        List<Bundle> bundles = resource.getLatestVersion().getBundles();
        for (Bundle bundle : bundles)
        {
            // Names are compared exactly and case-sensitively.
            if (bundle.getBundleType().getName().equals(bundleName))
            {
                return bundle;
            }
        }

        return null;
    }

    /**
     * Create a resource under any given resource ("parent") resource.
     * 
     * @param name
     *            name of the resource to create
     * @param description
     *            the description of the resource to create
     * @param objectTypeName
     *            the resource object type to create
     * @param bundles
     *            a List of bundles to associate with the new resource
     * @param parentResource
     *            the parent resource
     * @param objectService
     *            the object service.
     * 
     * @return the resource that was created
     * @throws Exception
     */
    public static Resource createResource(
            String name,
            String description,
            String objectTypeName,
            List<Bundle> bundles,
            ResourceSummary parentResource,
            ObjectService objectService,
            RepositoryService repositoryService,
            MetaDataService metaDataService)
                    throws Exception
    {
        Resource resource;

        CreateObjectOptions createObjectOptions = new CreateObjectOptions();
        
        // The folder is computed before the options are filled so that it can be printed if the
        // location is not found.
        String folder = computeChildResourceFolderPath(objectTypeName, parentResource, metaDataService);

        createObjectOptions.setDescription(description);
        // An empty comment is always passed; callers cannot set one through this method.
        createObjectOptions.setComment("");
        createObjectOptions.setParentObjectId(parentResource.getResourceId());
        createObjectOptions.setFolderFullPath(folder);

        try
        {

            resource = objectService.create(name, bundles, objectTypeName, createObjectOptions);
        }
        catch (AccessDeniedException e)
        {
            // Each known failure is printed with the value most likely at fault and then rethrown
            // unchanged, so callers still see the original exception type.
            System.out
                    .println("Access was denied when creating this resource: " + name);
            throw e;
        }
        catch (ResourceExistsException e)
        {
            System.out.println("Resource already exists: " + name);
            throw e;
        }
        catch (LocationNotFoundException e)
        {
            System.out.println("Location was not Found: " + folder);
            throw e;
        }
        catch (ResourceNameInvalidException e)
        {
            System.out.println("Invalid resource name specified: " + name);
            throw e;
        }
        catch (Exception e)
        {
            // something happened we were not expecting.
            System.out.println("General error when creating resource:" + name);
            throw e;
        }
        return resource;

    }

    /**
     * Computes the folder path to create any resource under. <br>
     * 
     * The parent's relative folder path is appended to the root folder path of the child object
     * type. The parent's relative folder path is determined by removing the root folder path of
     * the parent's object type from the parent's full path.
     * 
     * @param childObjectType
     *            the object type about to be created. Cannot be null and is case sensitive.
     * @param parentResource
     *            the parent resource
     * @param metaDataService
     *            the meta data service to use when retrieving the root folder path for some object
     *            type.
     * @return the fully qualified folder path to use when creating the resource
     */
    public static String computeChildResourceFolderPath(
            String childObjectType,
            ResourceSummary parentResource,
            MetaDataService metaDataService)
                    throws Exception
    {
        // The child's type root and the parent's relative path are joined with "/". For example,
        // root "/R/Child" and relative "A/B" give "/R/Child/A/B".
        String targetObjectPath = "";

        // retrieve the relative path from the parent
        String parentRelativePath = getRelativePath(parentResource, metaDataService);

       
        // The child type name is looked up as given and is case-sensitive.
        String objectRootPath = metaDataService.getContentTypeSummary(childObjectType).getRootFolderPath();

        targetObjectPath = objectRootPath + StringConstants.Resource.PATH_DELIMITER
                + parentRelativePath;

        return targetObjectPath;
    }
    
    /**
     * Computes the Relative path starting after the root folder of the object type. For example, if
     * the full path of the resource is: /_op_sox/Project/Default/ICDocumentation/Controls/Financial
     * Statement Validation/security controls the relative path will be Financial Statement
     * Validation/security controls where the root folder path is the /_op_sox/Project/Default/ICDocumentation/Controls
     * portion of the full path. If the path refers to a ".txt" object, its last path segment is
     * removed as well.
     */
    private static String getRelativePath(
            ResourceSummary resource,
            MetaDataService metaDataService)
                    throws Exception
    {
        // retrieve the root folder path for this type
        String resourceFullPath = resource.getFullPath();

        String rootFolderPath = metaDataService.getContentTypeSummary(resource.getContentTypeId()).getRootFolderPath();

        // The trailing delimiter is appended so that the following removal also drops the
        // separator, leaving a path with no leading "/".
        rootFolderPath = rootFolderPath + StringConstants.Resource.PATH_DELIMITER;

        // the relative path is the full path of the parent with the root path removed.
        String relativePath = resourceFullPath.replaceAll(rootFolderPath, StringConstants.Constants.EMPTY_STRING);

        // A path holding ".txt" anywhere drops its last segment (the object file name), leaving
        // the folder; a path containing ".txt" but no "/" gives the empty path.
        if (relativePath.indexOf(StringConstants.Resource.EXTENSION) > -1)
        {
            relativePath = relativePath.indexOf(StringConstants.Resource.PATH_DELIMITER) > -1 ? relativePath.substring(0,
                    relativePath.lastIndexOf(StringConstants.Resource.PATH_DELIMITER)) : StringConstants.Constants.EMPTY_STRING;
        }

        return relativePath;

    }

    /**
     * Utility method to generate auto name of the object
     * 
     * @param request
     * @param objectTypeName
     * @param formatString
     * @return String
     */
    public static String generateAutoName(
            final String objectTypeName,
            final ResourceId parentResourceId,
            final String formatString,
            AdminService adminService,
            HttpServletRequest request)
                    throws Exception
    {
        String format = null;
        // An explicit format wins; otherwise the type's registry entry "<auto name
        // root>/<type>/Format" is read, defaulting to blank.
        if (StringUtil.isGood(formatString))
        {
            format = formatString;
        }
        else
        {
            String registryEntry = StringConstants.Constants.REGISTRY_AUTO_NAME_ROOT_PATH
                    + objectTypeName + StringConstants.Constants.OP_FOLDER_SEPARATOR
                    + StringConstants.Constants.REGISTRY_AUTO_NAME_FORMAT_KEY_NAME;
            format = adminService.getEntryValue(registryEntry, StringConstants.Constants.BLANK);

        }
        // Input is parent Resource Id
        Resource parent = ObjectSW.getMinimalObject(parentResourceId, null,
                HttpContext.getOpenpagesSession(request));

        // The value 1 is passed through to the platform name generator unchanged.
        String name = ObjectNameUtil.generateAutoName(objectTypeName, parent,
                1, format, HttpContext.getOpenpagesSession(request));
        return name;
    }

    /**
     * Retrieves the PRCs found top-down under the given policy. <br>
     * <br>
     * 
     * @param policy
     *            the policy to retrieve the PRCs for
     * @param rs
     *            the repository service to use when retrieving the PRCs
     * @param mds
     *            the metadata service to retrieve the PRC object type
     * @return the PRCs for this policy
     * @throws Exception
     */
    public static List<Resource> getIncludedPRCs(
            Resource policy,
            RepositoryService rs,
            MetaDataService mds)
                    throws Exception
    {
        // use the first set
        ArrayList sets = rs.getSets();

        // Only the first repository set is searched; an empty set list throws
        // IndexOutOfBoundsException.
        SetId setId = ((ResourceSet) sets.get(0)).getSetId();

        // get the object type ID for PRC
        ContentTypeId prcContentTypeId = mds.getContentType(
                StringConstants.ObjectType.POLICY_REVIEW_COMMENT).getContentTypeId();

        // specify the details of the find resources operation
        HierFindResourceOptions hierFindResourceOptions = new HierFindResourceOptions();

        // find based on PRC object type
        ContentTypeCriteria ctCriteria = new ContentTypeCriteria(prcContentTypeId);
        // The type is used both as the search criteria and as the return type, so only PRC objects
        // are returned.
        hierFindResourceOptions.addCriteria(ctCriteria);

        // specify the set to find objects inside of
        hierFindResourceOptions.setSetId(setId);

        // honor primary associations
        hierFindResourceOptions.setHonorPrimaryAssociation(true);

        // scope it to the policy
        hierFindResourceOptions.setScopeResourceId(policy.getResourceId());

        // do a top down query from the policy
        hierFindResourceOptions.setIsTopDown(true);

        // return the PRC type objects
        hierFindResourceOptions.setReturnType(prcContentTypeId);

        // include custom properties and the version
        hierFindResourceOptions.setIncludeCustomProperties(true);
        // Custom properties and the version are loaded so that getPropertyValue and the sort can
        // read fields without another fetch.
        hierFindResourceOptions.setIncludeVersion(true);

        // load the values of large text fields
        hierFindResourceOptions.setIsMaterializeLargeText(true);

        List<Resource> prcObjectList = rs.findResources(hierFindResourceOptions);

        return prcObjectList;
    }
    
    /**
     * Retrieves the PRCs found top-down under the given policy, sorted for that policy. <br>
     * <br>
     * 
     * @param policy
     *            the policy to retrieve the PRCs for
     * @param opSession
     *            the session providing the repository and metadata services
     * @return the PRCs for this policy
     * @throws Exception
     */
    public static List<Resource> getIncludedPRCsSorted(
            Resource policy,
            OpenpagesSession opSession)
                    throws Exception
    {
        RepositoryService rs = opSession.getRepositoryService();
        MetaDataService mds = opSession.getMetaDataService();
        
        List<Resource> prcObjectList = getIncludedPRCs(policy, rs, mds);

        // sort using the PRC comparator for this policy
        Collections.sort(prcObjectList, new PRCComparator(opSession, policy));
        return prcObjectList;
    }
    
}
