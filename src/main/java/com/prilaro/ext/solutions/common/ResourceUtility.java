package com.prilaro.ext.solutions.common;

import com.prilaro.aurora.util.ArgUtil;
import com.prilaro.ext.solutions.report.ResourceUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.NodeListOptions;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceLock;
import com.prilaro.sdk.repository.ResourceNode;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.repository.SetId;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Contains helper functions to perform operations involving Openpages resources.
 */
public class ResourceUtility
{
    // Global strings for common error strings.
    public static final String TXT_MISSING_FIELD_SPEC = "pcm.policy.lock.trigger.registry.fieldspec";
    public static final String TXT_FIELD_NOT_IN_RESOURCE = "pcm.policy.lock.trigger.field.not.in.resource";
    public static final String TXT_INVALID_ENUM_VALUE = "pcm.policy.lock.trigger.invalid.enum.value";

    // Global strings for special field values
    public static final String BLANK_VALUE = "<blank>";

    // Paramater name strings for error messages
    protected static final String PARAM_NAME_RESOURCE = "resource";
    protected static final String PARAM_NAME_SESSION = "session";

    /**
     * Compare the content type of the resource to the target type.
     * @param resource The resource to check
     * @param targetType Ex: Import_Risk, Import_Policy
     * @param ms An open metadata service object
     * @return True if the resource is of the target type, false otherwise.
     * @throws Exception if errors found.
     */
    public static boolean compareContentType(
        Resource resource, 
        String targetType,
        MetaDataService ms) throws Exception 
    {
        ArgUtil.checkForNull(resource, PARAM_NAME_RESOURCE);
        ArgUtil.checkForNull(targetType, "targetType");
        ArgUtil.checkForNull(ms, "ms");
        
        ContentType contentType = ms.getContentType(resource.getContentTypeId());
        // An unknown content type becomes "", so the comparison returns false instead of failing.
        String resourceType = (null != contentType ? contentType.getName() : "");
        
        return ((null != resourceType) && (null != targetType) && resourceType.equals(targetType));
    }

    /**
     * Checks if the field value from the provided resource matches the value.
     * The values must match exactly.
     * @param callerDesc Description of calling caller and function for error identification.
     * @param resource
     * @param groupQualifiedFieldName In the form <group name>.<field name>
     * @param targetValue The value to compare to the value of the field in the resource.
     * @param throwIfFieldNotFound If true, throw an exception if the field is not in 
     *      the resource.
     * @param session An open session.
     * @return True if the field value is equal to the target value.
     * @throws Exception if the field is invalid or it's value is not legal.
     * @throws NoSuchFieldException if the field is missing from the resource.
     */
    public static boolean compareStringFieldValue(
        String callerDesc, 
        Resource resource, 
        String groupQualifiedFieldName,
        String targetValue,
        boolean throwIfFieldNotFound,
        OpenpagesSession session) throws Exception, NoSuchFieldException
    {
        if (null == callerDesc){
            callerDesc = "ResourceUtility: ";
        }
        ArgUtil.checkForNull(resource, PARAM_NAME_RESOURCE);
        ArgUtil.checkForNull(groupQualifiedFieldName, "groupQualifiedFieldName");
        ArgUtil.checkForNull(targetValue, "targetValue");
        ArgUtil.checkForNull(session, PARAM_NAME_SESSION);

        // Verify that the group qualified field name is well formed.
        String[] fieldParts = groupQualifiedFieldName.trim().split("\\.");
        String bundleName = "";
        String propertyName = "";
        if (fieldParts.length == 2) {
                // Standard case: one bundle and property
                bundleName = fieldParts[0].trim();
                propertyName = fieldParts[1].trim();
        }
        if (bundleName.isEmpty() || propertyName.isEmpty()) {
            ExceptionUtil.throwExceptionOneParam(TXT_MISSING_FIELD_SPEC,
                callerDesc + ":",
                " ",
                "The specified value is an invalid field specification",
                session,
                null);
        }

        // Verify that the target value is legal if the field is an enum.
        PropertyType propertyType = ResourceUtil.getPropertyType(bundleName, propertyName, session.getMetaDataService());
        // The enum check runs before the resource is read. An illegal target is reported even for
        // resources whose field would not match anyway.
        EnumType enumType = propertyType.getEnumType();
        if (null != enumType){
            boolean validTarget = false;
            // The enum values may be null.
            ArrayList values = enumType.getValues();
            int count = 0;
            if (null != values){
                count = values.size();
            }
            // The loop keeps scanning after a match; only whether any name equals the target
            // matters.
            for (int i = 0; i < count; i++){
                EnumVal val = ((EnumVal)values.get(i));
                String name = val.getName();
                if (name.equals(targetValue)){
                    validTarget = true;
                }
            }
            if (! validTarget && ! (targetValue.toLowerCase(Locale.ENGLISH)).equals(BLANK_VALUE)){
                ExceptionUtil.throwExceptionTwoParams(TXT_INVALID_ENUM_VALUE,
                    callerDesc + ":",
                    targetValue,
                    "The specified value is an invalid enum value",
                    groupQualifiedFieldName,
                    "",
                    session,
                    null);
            }
        }

        // A null field value is treated as "", so a target of "" matches an unset field.
        String propString = ResourceUtil.getPropertyValue(resource, bundleName + "." + propertyName, throwIfFieldNotFound);
        if (propString == null){
            propString = "";
        }
        // Treat the special value as a blank.
        if ((targetValue.toLowerCase(Locale.ENGLISH)).equals(BLANK_VALUE) && propString.equals("")){
            return true;
        }

        // Apart from "<blank>", the match is exact and case-sensitive.
        return propString.equals(targetValue);
    }

    /**
     * Iterates through the map from fields to possible field values looking for 
     * at least one matching field value for each field in the resource.
     * @param callerDesc Description of calling caller and function for error identification.
     * @param resource
     * @param fieldValuesMap Map of fields to array lists of possible matching values. 
     * @param session An open session.
     * @return True if at least one matching field value was found in the resource for each field in the map.
     * @throws Exception if the field is invalid or it's value is not legal.
     */
    public static boolean compareStringFieldsInMap(
        String callerDesc, 
        Resource resource, 
        Map<String, ArrayList<String>> fieldValuesMap,
        OpenpagesSession session) throws Exception
    {
        // Fields missing from the resource are not reported as errors in this overload.
        return compareStringFieldsInMap(callerDesc, resource, fieldValuesMap, false, session);
    }

    /**
     * Iterates through the map from fields to possible field values looking for 
     * at least one matching field value for each field in the resource.
     * @param callerDesc Description of calling caller and function for error identification.
     * @param resource
     * @param fieldValuesMap Map of fields to array lists of possible matching values. 
     * @param throwIfFieldNotFound If true, throw an exception if the field is not in 
     *      the resource.
     * @param session An open session.
     * @return True if at least one matching field value was found in the resource for each field in the map.
     * @throws Exception if the field is invalid or it's value is not legal.
     * @throws NoSuchFieldException if the field is missing from the resource.
     */
    public static boolean compareStringFieldsInMap(
        String callerDesc, 
        Resource resource, 
        Map<String, ArrayList<String>> fieldValuesMap,
        boolean throwIfFieldNotFound,
        OpenpagesSession session) throws Exception, NoSuchFieldException
    {
        if (null == callerDesc){
            callerDesc = "ResourceUtility: ";
        }
        ArgUtil.checkForNull(resource, PARAM_NAME_RESOURCE);
        ArgUtil.checkForNull(fieldValuesMap, "fieldValuesMap");
        ArgUtil.checkForNull(session, PARAM_NAME_SESSION);

        // Don't match if there are no values to compare.
        if (0 == fieldValuesMap.size()){
            return false;
        }
        
        boolean oneMatch;

        // Values for one field are OR'd, and fields are AND'd. The scan stops at the first field
        // with no match. A field whose value list is empty always fails.
        for (Map.Entry<String, ArrayList<String>> entry : fieldValuesMap.entrySet()){
            oneMatch = false;
            // Test each possible value for this one field in the map.
            ArrayList<String> values = entry.getValue();
            for (String value : values){
                if (compareStringFieldValue(callerDesc, resource, entry.getKey(), value, throwIfFieldNotFound, session)){
                    oneMatch = true;
                    break;
                }
            }
            if (! oneMatch){
                return false; // No match, don't need to check further.
            }
        }

        return true; // At least one match found for each field.
    }

    /**
     * Locks the specified object and all items associated with it, optionally children.
     * @param resourceId
     * @param optionalResourceName not used
     * @param cascade True to recurse onto children.
     * @param session
     * @throws Exception if errors found
     */
    public static void lockTree(
        ResourceId resourceId,
        String optionalResourceName,
        boolean cascade,
        OpenpagesSession session) throws Exception
    {
        ArgUtil.checkForNull(resourceId, "resourceId");
        ArgUtil.checkForNull(session, PARAM_NAME_SESSION);

        RepositoryService repService = session.getRepositoryService();
        MetaDataService metaDataService = session.getMetaDataService();

        // Only the first set returned is used for node lookup and locking.
        ArrayList<?> sets = repService.getSets();
        ResourceSet set;
        SetId setId;

        if ((null == sets) || sets.isEmpty()){
            throw new IllegalStateException("ResourceUtility.lockTree: Null or empty sets. Can't lock!");
        } else {
            set = (ResourceSet) sets.get(0);
            if (null == set){
                throw new IllegalStateException("ResourceUtility.lockTree: Null set. Can't lock!");
            }
            setId = set.getSetId();
            // The nodes returned from the following call will be used to find
            // all resources that need to be locked.
            NodeListOptions nodeOptions = new NodeListOptions();
            // The nodes are listed top-down from the given resource, so its associations appear as
            // children of the returned node.
            nodeOptions.setTopDown();
            ResourceNode node = repService.getNodes(setId, resourceId, nodeOptions);
            lockAssociatedResourceTree(repService, metaDataService, setId, node, cascade);
        }
    }

    
    /**
     * If the resource is not already locked, locks the resource tree of its type,
     * optionally first descending through its child associations.
     * @param repService
     * @param metaDataService
     * @param sourceResourceSetId Openpages version control set id, will throw 
     *      an exception if null.
     * @param sourceResourceNode
     * @param bRecursive True to recursively descend into children.
     */
    private static void lockAssociatedResourceTree(
        RepositoryService repService,
        MetaDataService metaDataService,
        SetId sourceResourceSetId, 
        ResourceNode sourceResourceNode,
        boolean bRecursive) throws Exception
    {
        ArgUtil.checkForNull(repService, "repService");
        ArgUtil.checkForNull(metaDataService, "metaDataService");
        ArgUtil.checkForNull(sourceResourceSetId, "sourceResourceSetId");
        ArgUtil.checkForNull(sourceResourceNode, "sourceResourceNode");

        Resource sourceResource = sourceResourceNode.getResource();
        if (sourceResource == null){
            throw new IllegalStateException( "Null Resource returned from source resource node.");
        }
        
        ResourceId sourceResourceId = sourceResource.getResourceId();
        if (sourceResourceId == null){
            throw new IllegalStateException( "Null resource id returned from source resource.");
        }

        // Follow all "downward" associations to lock them too.
        if (bRecursive){
            ArrayList<ResourceNode> childNodeList = sourceResourceNode.getAssociations();
            for (int i = 0; (null != childNodeList) && (childNodeList.size() > i); i++){
                ResourceNode childResourceNode = childNodeList.get(i);
                lockAssociatedResourceTree(repService, metaDataService, sourceResourceSetId, childResourceNode, bRecursive);
            }
        }

        // If this item is not locked, then lock this item. 
        // A failure to read the locks is treated as no locks on this object.
        ArrayList<?> lockList = null;
        // A failure reading the locks is treated as unlocked, so a lock is still attempted.
        try {
        lockList = repService.getLocks(sourceResourceId);
        } catch (Exception e){
        lockList = null;
        }
        // Any existing lock on this resource skips locking it. Its children were already processed
        // above, so they are locked either way.
        if ((null == lockList) || (0 == lockList.size())){
            Date date = null;
            ResourceLock resourceLock = new ResourceLock(Integer.valueOf(2), sourceResourceId, Boolean.valueOf(false), Boolean.valueOf(false), date);
            ArrayList<ContentTypeId> objectTypesToLock = new ArrayList<>();
            // The tree lock is limited to this resource's own content type.
            objectTypesToLock.add(sourceResource.getContentTypeId());
            repService.lockTree(sourceResourceSetId, resourceLock, objectTypesToLock);
        }
    }


}
