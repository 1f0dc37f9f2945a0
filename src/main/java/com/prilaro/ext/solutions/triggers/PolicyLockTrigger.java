package com.prilaro.ext.solutions.triggers;

import com.prilaro.aurora.util.ArgUtil;
import com.prilaro.ext.solutions.common.ExceptionUtil;
import com.prilaro.ext.solutions.common.RegistrySettings;
import com.prilaro.ext.solutions.common.ResourceUtility;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.object.AbstractResourceTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * PolicyLockTrigger determines if the Policy Lock trigger should be fired for a
 * specific Policy object.
 * </p>
 * 
 * <p>
 * This trigger works with PolicyLockTriggerAction by deciding if the Object was
 * changed(field changed) to the point where action should be taken.
 * </p>
 * 
 */
public class PolicyLockTrigger extends AbstractResourceTrigger {

    /**
     * =============================================================================================
     * Constants
     * =============================================================================================
     */

    public static final String                       TXT_REGISTRY_PROCESS_VALUE = "pcm.policy.lock.trigger.registry.process.value";
    public static final String                       OBJECT_TYPE_POLICY         = "Policy";
    public static final String                       REG_RUN_TRIGGER            = "/OpenPages/Solutions/PCM/Policy Lock Trigger/Shared/Policy Fields Required to Run Trigger";
    protected static final String                    PARAM_NAME_RESOURCE        = "resource";
    protected static final String                    PARAM_NAME_SESSION         = "session";

    /* =============================================================================================
     * Static Variables
     * =============================================================================================
     */
    private static final String[]                    _runTriggerPaths           =
                                                                                    {
                                                                                           REG_RUN_TRIGGER };

    /**
     * One settings object is shared by every trigger instance, so registry entries are looked up
     * through the same static instance on each call to isApplicable.
     */
    private static RegistrySettings                  _runTriggerSettings =
                                                          new RegistrySettings(_runTriggerPaths,
                                                                               "PolicyLockTrigger");

    /**
     * Instances of this class must include the map of trigger attributes when
     * constructed. This is required for proper initialization of the helper
     * class that is used to get information about the trigger.
     * 
     * @param triggerAttributes
     *            The trigger attributes. This object can be lost after
     *            construction.
     */

    public PolicyLockTrigger(Map<String, Object> triggerAttributes)
    {
        // The attribute map is handed straight to the base class; this class keeps no reference to
        // it.
        super(triggerAttributes);
    }

    /**
     * Test if the trigger should be fired for the given Policy.
     * 
     * @param s
     *            The Openpages session
     * @param resource The Policy object we want to test for. The caller must
     *            have already constructed this object.
     * @return True iff the trigger should be fired for this Policy.
     * @throws Exception
     *             Throws an open pages and general exception if there is
     *             trouble.
     */

    @Override
    public boolean isApplicable(OpenpagesSession s, Resource resource)
            throws Exception
    {
        // Check parameters
        ArgUtil.checkForNull(s, PARAM_NAME_SESSION);
        // The session is checked under the PARAM_NAME_SESSION constant, but the resource is
        // checked under a literal that has the same value as PARAM_NAME_RESOURCE.
        ArgUtil.checkForNull(resource, "resource");
        
        MetaDataService ms = s.getMetaDataService();

        // Ensure that we were invoked against a Policy Object
        if (! ResourceUtility.compareContentType(resource, OBJECT_TYPE_POLICY, ms))
        {
            // Objects that are not Policies are rejected before the registry is read, so other
            // content types never need the lock registry entries.
            return false;
        }

        // Ensure that the registry entries exist
        if (! _runTriggerSettings.retrieveRegistryEntries(false, true))
        {
            // A missing entry is reported through ExceptionUtil instead of returning false, so a
            // misconfigured registry stops the save rather than silently skipping the lock.
            ExceptionUtil.throwExceptionOneParam(-70, "pcm.policy.lock.trigger.registry.missing.entry",
                               "PolicyLockTrigger: Missing the:", REG_RUN_TRIGGER, "registry entry.", s,
                               null);
        }

        // Get the map of fields against values from the Registry
        Map<String, ArrayList<String>> fieldsToFireTriggerMap = new HashMap<String, ArrayList<String>>();
        // The map is filled in place, keyed by field name, with each key holding the list of
        // values that should fire the trigger.
        _runTriggerSettings.getFieldListFromRegistry(REG_RUN_TRIGGER, s, fieldsToFireTriggerMap);
        
        try
        {
            // Compare field values from the Policy object with the keys and
            // values from the Registry Map
            if (ResourceUtility.compareStringFieldsInMap(
                   "PolicyLockTrigger", resource, fieldsToFireTriggerMap, s))
            {
                // This uses the comparison overload without the case flag, while the action's
                // required field check passes true for case sensitivity.
                return true;
            }
        }
        catch (Exception e)
        {
            // Any comparison failure, including a field named in the registry that the Policy
            // lacks, is rethrown with the registry path for context.
            ExceptionUtil.throwExceptionOneParam(-70, TXT_REGISTRY_PROCESS_VALUE, 
                                                 "PolicyLockTrigger: An error occurred processing registry entry:",
                                                 REG_RUN_TRIGGER, e.getMessage(), s, e);
            // This is reached only if throwExceptionOneParam returns without throwing.
            return true;
        }

        // No configured field matched, so the action is not run.
        return false;
    }
}
