package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.aurora.util.ArgUtil;
import com.prilaro.ext.solutions.common.ExceptionUtil;
import com.prilaro.ext.solutions.common.PolicyRegistryUtil;
import com.prilaro.ext.solutions.common.RegistrySettings;
import com.prilaro.ext.solutions.common.ResourceUtility;
import com.prilaro.ext.solutions.common.SolutionsObjectSearchUtil;
import com.prilaro.ext.solutions.report.StringUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * PolicyLockTriggerAction locks a Policy object based upon whether the
 * required fields have been set.
 * </p>
 * 
 * <p>
 * This trigger action works with PolicyLockTrigger, which decides if the Object
 * was changed(field changed) to the point where action should be taken.
 * </p>
 * 
 */
public class PolicyLockTriggerAction extends AbstractResourceTriggerAction {
    /*
     * =============================================================================================
     * Constants
     * =============================================================================================
     */

    public static final String                       OBJECT_TYPE_POLICY              = "Policy";
    /**
     * Child objects of this type are the attachments whose fields are checked during a review
     * lock.
     */
    public static final String                       OBJECT_TYPE_SOXDOCUMENT            = "SOXDocument";
    public static final String                       POLICY_TYPE_CONVENTIONAL        = "Conventional";
    public static final String                       REGISTRY_SETTING_OBJECT_TYPES_TO_INCLUDE = "/OpenPages/Solutions/PCM/Policy Lock Trigger/Shared/Object Types to Include";
    public static final String                       TXT_REGISTRY_INVALID_VALUE      = "pcm.policy.lock.trigger.registry.invalid.value";
    public static final String                       TXT_FIELD_INVALID_IN_RESOURCE   = "pcm.policy.lock.trigger.field.invalid.in.resource";
    public static final String                       TXT_REGISTRY_PROCESS_VALUE      = "pcm.policy.lock.trigger.registry.process.value";
    public static final String                       TXT_UNEXPECTED_EXCEPTION        = "pcm.policy.lock.trigger.unexpected.exception";
    /**
     * These keys name messages passed to ExceptionUtil, not registry paths.
     */
    public static final String                       TXT_REGISTRY_NO_SUCH_FIELD      = "pcm.policy.lock.trigger.registry.no.field";
    // Registry folder paths by approach (Hybrid, Docucentric or Conventional)
    public static final String                       HYBRID_PATH                     = "/OpenPages/Solutions/PCM/Policy Lock Trigger/Hybrid/";
    /**
     * Each approach has its own folder, and the entry names below are appended to the folder path.
     */
    public static final String                       DOCUCENTRIC_PATH                = "/OpenPages/Solutions/PCM/Policy Lock Trigger/Docucentric/";
    public static final String                       CONVENTIONAL_PATH               = "/OpenPages/Solutions/PCM/Policy Lock Trigger/Conventional/";
    // Registry entry names below the approach folders

    public static final String                       NONCON_FIELDS_TRIGGER_REVIEW_LOCK = "Policy Fields Triggering Review Lock";
    /**
     * Only the Hybrid and Docucentric path arrays include this entry, because only the
     * non-conventional flow checks attachments.
     */
    public static final String                       NONCON_FIELDS_TRIGGER_ATTACH_LOCK = "Attachment Fields Required for Review Lock";
    public static final String                       NONCON_OBJECTS_REVIEW_LOCK      = "Objects to be Locked During Review";
    public static final String                       NONCON_FIELDS_REQUIRED_APPROVAL_LOCK = "Policy Fields Required for Approval Lock";
    public static final String                       NONCON_OBJECTS_APPROVAL_LOCK    = "Objects to be Locked Upon Approval";
    /**
     * The conventional names have the same text as the non-conventional approval names, so one
     * entry name resolves under whichever approach folder is prefixed.
     */
    public static final String                       CON_FIELDS_REQUIRED_APPROVAL_LOCK = "Policy Fields Required for Approval Lock";
    public static final String                       CON_OBJECTS_APPROVAL_LOCK       = "Objects to be Locked Upon Approval";

    protected static final String                    PARAM_NAME_RESOURCE             = "resource";
    protected static final String                    PARAM_NAME_APPROACH             = "approach";

    // Registry entry paths by approach
    
    private static final String[]                    _hybridPaths                   =
                                                                                       {
                                                           HYBRID_PATH + NONCON_FIELDS_TRIGGER_REVIEW_LOCK,
                                                           HYBRID_PATH + NONCON_FIELDS_TRIGGER_ATTACH_LOCK, 
                                                           HYBRID_PATH + NONCON_OBJECTS_REVIEW_LOCK, 
                                                           HYBRID_PATH + CON_FIELDS_REQUIRED_APPROVAL_LOCK, 
                                                           HYBRID_PATH + CON_OBJECTS_APPROVAL_LOCK,
                                                           REGISTRY_SETTING_OBJECT_TYPES_TO_INCLUDE };
    
    /**
     * Each array lists every entry loaded for its approach; a path not listed here cannot be read
     * through the RegistrySettings built from it.
     */
    private static final String[] _docucentricPaths =
                                                                                       { 
                                                           DOCUCENTRIC_PATH + NONCON_FIELDS_TRIGGER_REVIEW_LOCK,
                                                           DOCUCENTRIC_PATH + NONCON_FIELDS_TRIGGER_ATTACH_LOCK,
                                                           DOCUCENTRIC_PATH + NONCON_OBJECTS_REVIEW_LOCK, 
                                                           DOCUCENTRIC_PATH + CON_FIELDS_REQUIRED_APPROVAL_LOCK, 
                                                           DOCUCENTRIC_PATH + CON_OBJECTS_APPROVAL_LOCK,                  
                                                                                           REGISTRY_SETTING_OBJECT_TYPES_TO_INCLUDE };
    
    /**
     * The Conventional approach has only approval entries, so passing review names with
     * CONVENTIONAL_PATH would name paths that are not loaded.
     */
    private static final String[] _conventionalPaths =
                                                                                       {
                                                           CONVENTIONAL_PATH + CON_FIELDS_REQUIRED_APPROVAL_LOCK,
                                                           CONVENTIONAL_PATH + CON_OBJECTS_APPROVAL_LOCK, 
                                                                                           REGISTRY_SETTING_OBJECT_TYPES_TO_INCLUDE };

    /**
     * Instances of this class must include the map of trigger attributes when
     * constructed. This is required for proper initialization of the helper
     * class that is used to get information about the trigger.
     * 
     * @param s
     *            A valid OpenPages Session
     * @param triggerAttributes
     *            The trigger attributes. This object can be lost after
     *            construction.
     */
    public PolicyLockTriggerAction(OpenpagesSession s,
                                   Map<String, Object> triggerAttributes)
    {
        super(s, triggerAttributes);
    }

    /**
     * Process the Policy.
     * 
     * @param resources
     *            An array list of policy objects. We expect only one policy
     *            object in the list.
     * @throws Exception
     *             Throws an open pages and general exception if there is
     *             trouble.
     */
    @Override
    protected void processResources(List<Resource> resources) throws Exception
    {
        // Check parameters
        ArgUtil.checkForNull(resources, "resources");
        // Only the first resource is processed, and an empty list fails here with
        // IndexOutOfBoundsException before the null check runs.
        Resource resource = resources.get(0);
 
        ArgUtil.checkForNull(resource, "resource");
        
        try
        {
            OpenpagesSession s = getOpenpagesSession();

            // Get the policy process approach (Conventional/Docucentric/Hybrid)
            PolicyRegistryUtil.Approach approach = 
                PolicyRegistryUtil.getApproach(resource, s);

            // Any approach other than CONVENTIONAL, including an unexpected one, is sent to the
            // non-conventional flow, which accepts only HYBRID and DOCUCENTRIC for attachments.
            if (approach == PolicyRegistryUtil.Approach.CONVENTIONAL)
            {
                // Process conventional approach
                processConventionalApproach(resource);
            }
            else
            {
                // Process non-conventional approaches
                processNonConventionalApproach(resource, approach);
            }
        }
        catch(Exception e)
        {
            // Every failure in either flow is wrapped once more here, so messages already raised
            // by ExceptionUtil below reach the caller nested inside this one.
            ExceptionUtil.throwExceptionOneParam(-70, TXT_UNEXPECTED_EXCEPTION, 
                        "PolicyLockTriggerAction: An unexpected exception occurred:",
                        e.getMessage(), "", getOpenpagesSession(), e);
        }
    }

    /**
     * Process the non-conventional approach to policy lock.
     * @param resource The policy resource
     * @param approach Hybrid or DocuCentric
     * @throws Exception Throws an open pages and general exception if 
     *         there is trouble.
     */
    protected void processNonConventionalApproach(Resource resource, 
      PolicyRegistryUtil.Approach approach) throws Exception
    {
        // Check parameters
        ArgUtil.checkForNull(resource, PARAM_NAME_RESOURCE);
        // Order matters here: the review lock runs first, because its result decides whether
        // attachments are locked. The approval lock runs afterwards, whatever the review result.
        ArgUtil.checkForNull(approach, PARAM_NAME_APPROACH);
        
        // Check if any review/attachment fields defined in the registry 
        // are set and lock review objects as required
        boolean needReviewLock = 
             lockSpecifiedObjects(resource, approach, 
                                  NONCON_FIELDS_TRIGGER_REVIEW_LOCK,
                                  NONCON_OBJECTS_REVIEW_LOCK);

        // If the review objects were lock, check if the Attachments fields 
        // defined in the registry are valid
        if (needReviewLock)
        {
            // Attachments are locked only when the review fields matched. Each attachment must
            // also pass its own field check, read from the Attachment Fields entry.
            lockChildObjectsOfSpecifiedType(resource, approach, 
              OBJECT_TYPE_SOXDOCUMENT, NONCON_FIELDS_TRIGGER_ATTACH_LOCK);
        }

        // Finally, check if any approval fields defined in the registry are
        // set and lock approval objects as required
        lockSpecifiedObjects(resource, approach, 
                             NONCON_FIELDS_REQUIRED_APPROVAL_LOCK,
                             NONCON_OBJECTS_APPROVAL_LOCK);
    }
    
    /**
     * Process the conventional approach to policy lock.
     * @param resource The policy resource
     * @throws Exception Throws an open pages and general exception if 
     *         there is trouble.
     */
    protected void processConventionalApproach(Resource resource) 
      throws Exception
    {
        // Check parameters
        ArgUtil.checkForNull(resource, PARAM_NAME_RESOURCE);
        
        // Check if any approval fields as defined in the registry are 
        // valid and lock approval objects as required
        lockSpecifiedObjects(resource, 
                             PolicyRegistryUtil.Approach.CONVENTIONAL,
                             CON_FIELDS_REQUIRED_APPROVAL_LOCK,
                             CON_OBJECTS_APPROVAL_LOCK);
    }

    /**
     * Checks if the field values listed in the registry are set on the specified
     * object type that is a child object of the top level policy object and 
     * lock the children as required.
     * @param resource The policy resource
     * @param approach Hybrid or DocuCentric
     * @param objectType The type of object to lock
     * @param requiredFieldsRegistryName The name of the registry folder that
     *        holds the required fields to check on.
     * @throws Exception Throws an open pages and general exception if 
     *         there is trouble.
     */
    protected void lockChildObjectsOfSpecifiedType(Resource resource, 
                PolicyRegistryUtil.Approach approach, String objectType, 
                String requiredFieldsRegistryName) throws Exception
    {
        // Check parameters
        ArgUtil.checkForNull(resource, PARAM_NAME_RESOURCE);
        ArgUtil.checkForNull(approach, PARAM_NAME_APPROACH);
        ArgUtil.checkForNull(objectType, "objectType");
        ArgUtil.checkForNull(requiredFieldsRegistryName, 
                             "requiredFieldsRegistryName");
        
        // The approach folder is prefixed to the entry name later, so the lookup key becomes a
        // full path such as HYBRID_PATH plus the entry name.
        String registryPath = "";
        RegistrySettings registrySettings = null;
        
        if (approach == PolicyRegistryUtil.Approach.HYBRID)
        {
            registryPath = HYBRID_PATH;
            registrySettings = new RegistrySettings(_hybridPaths, 
                                                    "PolicyLockTriggerAction");
        }
        else if (approach == PolicyRegistryUtil.Approach.DOCUCENTRIC)
        {
            registryPath = DOCUCENTRIC_PATH;
            registrySettings = new RegistrySettings(_docucentricPaths, 
                                                    "PolicyLockTriggerAction");
        }
        else
        {
            // Conventional Policies have no attachment entries, so this method must not be called
            // for them.
            throw new IllegalArgumentException(
               "Approach must be either HYBRID or DOCUCENTRIC");
        }

        // Retrieve all required and content type to include registry entries.
        registrySettings.retrieveRegistryEntries(true, true);
        
        OpenpagesSession s = getOpenpagesSession();
        MetaDataService ms = s.getMetaDataService();
        RepositoryService rs = s.getRepositoryService();
        
        // Create set of content types to include
        Set<ContentTypeId> contentTypesToInclude = new HashSet<ContentTypeId>();
        
        // The include list is split on commas, while the lists of types to lock are split on the
        // pipe character.
        String[] ctNames = 
              registrySettings.getSeparatedListFromRegistry(
                                               REGISTRY_SETTING_OBJECT_TYPES_TO_INCLUDE, 
                                               ",", s, false);
        
        for (String ctName : ctNames)
        {
            // Blank items, such as the gap left by a trailing comma, are skipped so that no lookup
            // is made for an empty name.
            if (StringUtil.isGood(ctName))
            {
                ContentTypeId ctId = ms.getContentTypeId(ctName);
                contentTypesToInclude.add(ctId);
            }
        }

        // Get all child objects of the specified type
        List<ResourceSummary> children = 
             SolutionsObjectSearchUtil.getAssociations(
                      resource.getResourceId(), resource.getContentTypeId(), 
                      ms.getContentTypeId(objectType), true, true, 
                      999999999, contentTypesToInclude, s);
 
        // With no children there is nothing to check or lock.
        if (children.size() == 0)
        {
            // No children of the specified object type to process
            return;
        }
        
        boolean needLock = false;
        Resource childResource = null;
        
        // Check if the required fields are set for each object
        // before deciding if it should be locked
        for (ResourceSummary childSummary: children)
        {
            childResource = rs.getResource(childSummary.getResourceId());

            // Each child is checked against the attachment field entry, not against the Policy's
            // fields.
            needLock = 
              checkRequiredFields(childResource, registrySettings, 
                                  registryPath + requiredFieldsRegistryName);
            
            if (!needLock)
            {
                // Required fields not set
                continue;
            }
            
            // The third argument is false in every lockTree call in this class.
            ResourceUtility.lockTree(childResource.getResourceId(), 
                                     childResource.getName(), false, s);
        }
    }

    /**
     * Checks if the field values listed in the registry are set and lock the 
     * children if they are set.
     * @param resource The policy resource
     * @param approach Hybrid, DocuCentric or Conventional
     * @param requiredFieldsRegistryName The name of the registry folder that
     *        holds the required fields to check on.
     * @param objectTypesToLockRegistryName The name of the registry folder
     *        that identifies the object types to lock. 
     * @return True if the objects were locked; false otherwise
     * @throws Exception Throws an open pages and general exception if 
     *         there is trouble.
     */
    protected boolean lockSpecifiedObjects(Resource resource, 
              PolicyRegistryUtil.Approach approach, 
              String requiredFieldsRegistryName, 
              String objectTypesToLockRegistryName) 
                      throws Exception
    {
        boolean needLock = false;
        
        // Check parameters
        ArgUtil.checkForNull(resource, PARAM_NAME_RESOURCE);
        ArgUtil.checkForNull(approach, PARAM_NAME_APPROACH);
        ArgUtil.checkForNull(requiredFieldsRegistryName, 
                             "requiredFieldsRegistryName");
        ArgUtil.checkForNull(objectTypesToLockRegistryName, 
                             "objectTypesToLockRegistryName");
        
        String registryPath = "";
        RegistrySettings registrySettings = null;
        
        // Anything that is not HYBRID or DOCUCENTRIC uses the conventional settings; this is the
        // reverse of lockChildObjectsOfSpecifiedType, which throws in that case.
        switch(approach)
        {
        case HYBRID:
            registryPath = HYBRID_PATH;
            registrySettings = new RegistrySettings(_hybridPaths, 
                                                    "PolicyLockTriggerAction");
            break;
        case DOCUCENTRIC:
            registryPath = DOCUCENTRIC_PATH;
            registrySettings = new RegistrySettings(_docucentricPaths, 
                                                    "PolicyLockTriggerAction");
            break;
        default:
            registryPath = CONVENTIONAL_PATH;
            registrySettings = new RegistrySettings(_conventionalPaths, 
                                                    "PolicyLockTriggerAction");
            break;
        }

        // Retrieve all required and content type to include registry entries.
        registrySettings.retrieveRegistryEntries(true, true);
        
        // Check if the required fields are set
        needLock = 
          checkRequiredFields(resource, registrySettings, 
                              registryPath + requiredFieldsRegistryName);
        
        if (!needLock)
        {
            // If the required fields are not set, nothing is locked and the caller sees false; for
            // the review call, this also skips the attachment lock.
            return needLock;            
        }
        
        OpenpagesSession s = getOpenpagesSession();
        MetaDataService ms = s.getMetaDataService();
        
        // Get the list of object types to lock from registry
        String[] objectTypesToLock = 
           registrySettings.getSeparatedListFromRegistry(
                 registryPath + objectTypesToLockRegistryName, 
                 "\\|", s, false);

        // Get the type name of the policy resource
        ContentType resourceContentType = 
            ms.getContentType(resource.getContentTypeId());
        
        // A missing content type gives an empty name, so no entry in the lock list can match the
        // Policy itself.
        String resourceTypeName = (resourceContentType != null) ? 
                                  resourceContentType.getName() : "";
              
        // Create set of content types to include
        Set<ContentTypeId> contentTypesToInclude = new HashSet<ContentTypeId>();
        
        String[] ctNames = registrySettings.getSeparatedListFromRegistry(
            REGISTRY_SETTING_OBJECT_TYPES_TO_INCLUDE, ",", s, false);
        
        for (String ctName : ctNames)
        {
            if (StringUtil.isGood(ctName))
            {
                ContentTypeId ctId = ms.getContentTypeId(ctName);
                contentTypesToInclude.add(ctId);
            }
        }
        
        List<ResourceSummary> children = null;
        
        // Lock the related objects as specified in the registry
        for (String objectType: objectTypesToLock)
        {
            // The lock list may name the Policy's own type, and that entry locks the Policy rather
            // than searching its children; the match is exact and case sensitive.
            if (objectType.equals(resourceTypeName))
            {
                // Lock the parent Policy
                ResourceUtility.lockTree(resource.getResourceId(), 
                                         resource.getName(), false, s);
            }
            else
            {
                // Get all child objects of the specified type
                children = 
                    SolutionsObjectSearchUtil.getAssociations(
                                 resource.getResourceId(), 
                                 resource.getContentTypeId(), 
                                 ms.getContentTypeId(objectType),
                                 true, true, 999999999, contentTypesToInclude, 
                                 s);
 
                // Types with no associated objects are skipped and do not change the true result.
                if (children.size() == 0)
                {
                    // No children of the specified object type to process
                    continue;
                }
        
                for (ResourceSummary child: children)
                {
                    ResourceUtility.lockTree(child.getResourceId(), child.getName(), false, s);
                }
            }
        }
        
        // This is true here even if no object was actually locked.
        return needLock;
    }
    
    /**
     * Checks if the field values listed in the registry have values.
     * @param resource The policy resource
     * @param registrySettings The registry settings class with the
     *        specified registry field entries
     * @param registryPath The registry path for the specific object types
     *        to lock.
     * @return True if the required fields are set; false otherwise
     * @throws Exception Throws an open pages and general exception if 
     *         there is trouble.
     */
    protected boolean checkRequiredFields(Resource resource, 
                  RegistrySettings registrySettings, String registryPath) 
                          throws Exception
    {
        // The resource passed here may be a Policy or a child attachment, depending on the caller.
        ArgUtil.checkForNull(resource, PARAM_NAME_RESOURCE);
        ArgUtil.checkForNull(registrySettings, "registrySettings");
        ArgUtil.checkForNull(registryPath, "registryPath");
        
        OpenpagesSession s = getOpenpagesSession();
        
        Map<String, ArrayList<String>> requiredFieldsMap =
             new HashMap<String, ArrayList<String>>();
              
        registrySettings.getFieldListFromRegistry(registryPath, s, 
                                                  requiredFieldsMap);
        
        try
        {
            // Compare using case sensitive option
            if (ResourceUtility.compareStringFieldsInMap("PolicyLockTriggerAction", 
                                                         resource, requiredFieldsMap, true, s))
            {
                // Required fields are set
                return true;
            }
            return false;
        }
        catch(NoSuchFieldException e)
        {
              // NoSuchFieldException is caught first so that a field named in the registry but
              // absent from the object gets its own message, which includes the registry path.
              ExceptionUtil.throwExceptionTwoParams(-70, 
                  TXT_REGISTRY_NO_SUCH_FIELD, 
                  "PolicyLockTriggerAction: An error occurred processing registry entry:",
                  registryPath, "", e.getMessage(), "", s, e);
              // This is reached only if ExceptionUtil returns without throwing, in which case the
              // lock proceeds as though the fields matched.
              return true;
        }
        catch(Exception e)
        {
        	LoggerFactory.getLogger().error("Exception: " + e);
        	StackTraceElement[] trace = e.getStackTrace();
        	// Only the top stack frame is logged; the full exception is passed to ExceptionUtil as
        	// the cause.
        	LoggerFactory.getLogger().error("Stacktrace: " + trace[0].toString());
            ExceptionUtil.throwExceptionOneParam(-70, TXT_REGISTRY_PROCESS_VALUE, 
                             "PolicyLockTriggerAction: An error occurred processing registry entry:",
                              registryPath, e.getMessage(), s, e);
            return true;
        }
    }
}
