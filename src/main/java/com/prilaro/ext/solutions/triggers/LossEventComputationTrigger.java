/*
 * Decides whether an association or disassociation call should fire the loss-event computation,
 * reading the SDK call arguments because the associations do not exist yet. Only the
 * associate.objects and disassociate.objects operations, through addAssociationsToSet or
 * removeAssociationsFromSet, are considered, and only when a content type is configured. Each
 * argument from index 1 on is resolved into Resources from the trigger context or the repository.
 * The argument at the configured parent or child position must be of that content type and pass
 * shouldFireTrigger, or the whole call is rejected. The collected resources are stored under the
 * applicable.resources context attribute, and the trigger applies when at least one was found.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.ext.solutions.common.TriggerResourceUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.trigger.AbstractTrigger;
import com.prilaro.sdk.trigger.TriggerContext;
import com.prilaro.sdk.trigger.object.SysResourceOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Trigger will be applicable if the object that we are trying to associate is of specific content type.
 * However when the applicability is being evaluated (the SDK calls the isApplicable method) the associations are not yet created and actual resources are not yet associated.
 * So we need to
 * <ol>
 * 	<li>Get all the Resource Ids of objects being associated.</li>
 *  <li>Check it is being added to the correct field.</li>
 *  <li>Based on the resource Ids or Resource Id check the content types. </li>
 * </ol> 
 */

public class LossEventComputationTrigger extends AbstractTrigger {

	private static final String METHOD_NAME_ADD_ASSOCIATIONS = "addAssociationsToSet";
	private static final String METHOD_NAME_REMOVE_ASSOCIATIONS = "removeAssociationsFromSet";
	private static final String ATTR_TRIGGER_RUN_FIELD = "trigger.run.field";
	private static final String ATTR_TRIGGER_RUN_VALUE = "trigger.run.value";
    private static final String ATTR_CHECK_ON = "check.on";
    private static final String ATTR_CONTENT_TYPE = "content.type";
    /**
     * Positions in args checked by the filter: 1 unless check.on is child, 2 when it is; the loop
     * also starts at PARENT_INDEX, so args[0] is never examined.
     */
    public static final int PARENT_INDEX = 1;
    public static final int CHILD_INDEX = 2;

	public LossEventComputationTrigger(Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
	}

	/**
	 * @see com.prilaro.sdk.trigger.AbstractTrigger#isApplicable(com.prilaro.sdk.OpenpagesSession, java.lang.Object[])
	 */
	@Override
	public boolean isApplicable(OpenpagesSession session, Object[] args) {
		try {

			MetaDataService ms = session.getMetaDataService();
			List<Resource> applicableResources = new ArrayList<Resource>();
			
            TriggerContext triggerContext = getContext();

			String methodName = triggerContext.getMethodName();
			String operation = triggerContext.getOperation();

            // Both the operation and the SDK method name must match; otherwise nothing is
            // collected and false is returned.
            boolean isCurrentOperationValid = "associate.objects".equals(operation)
					|| "disassociate.objects".equals(operation);

			boolean isCurrentMethodValid = methodName.equals(METHOD_NAME_ADD_ASSOCIATIONS) ||
										   methodName.equals(METHOD_NAME_REMOVE_ASSOCIATIONS);
			
			if (isCurrentOperationValid && isCurrentMethodValid) {
                // Check what type of association is happening
                String checkOn = getGoodTriggerAttribute(ATTR_CHECK_ON);
                // Defaults to position 1; only 'child', in any letter case, selects position 2.
                int checkOnAttr = PARENT_INDEX;
                if (isGood(checkOn) && "child".equalsIgnoreCase(checkOn)) {
                    checkOnAttr = CHILD_INDEX;
                }

                String filterdContentType = getGoodTriggerAttribute(ATTR_CONTENT_TYPE);
                // Without a configured content type nothing is collected and the context attribute
                // is not set, so the trigger does not apply.
                if (isGood(filterdContentType)) {
                    for (int i = PARENT_INDEX; i < args.length; i++) {
                        Resource applicableResource = null;

                        if (args[i] instanceof ResourceId) { // a single resource id
                            // A resource already held in the trigger context is reused; the
                            // repository is read only for ids not found there.
                            applicableResource = TriggerResourceUtil.getResourceFromContext(triggerContext,
                                    (ResourceId) args[i]);
                            if (applicableResource == null) { // not found in the context so load it from the repository
                                applicableResource = session.getRepositoryService().getResource((ResourceId) args[i], new SysResourceOptions());
                            }

                            // Only the argument at the check.on position is filtered: a wrong or
                            // missing content type, or a failing run-field check, rejects the
                            // whole call, while resources at other positions are collected
                            // unchecked.
                            if(i == checkOnAttr) {
                                String cType = TriggerResourceUtil.getContentTypeNameFromResource(ms, applicableResource);
                                if(isGood(cType) && cType.equalsIgnoreCase(filterdContentType)) {
                                    if(!shouldFireTrigger(session, applicableResource))
                                        return false;
                                } else
                                    return false;
                            }
                            applicableResources.add(applicableResource);
                        } else if (args[i] instanceof List) {
                            // Each id in a list goes through the same filter, so with check.on set
                            // to child and two ids at args[2], both must be of the configured type
                            // and pass the run check.
                            List<ResourceId> resourceIdList = (List<ResourceId>) args[i];
                            for (int j = 0; j < resourceIdList.size(); j++) {
                                applicableResource = TriggerResourceUtil.getResourceFromContext(triggerContext, resourceIdList.get(j));
                                if (applicableResource == null) { // not found in the context so load it from the repository
                                    applicableResource = session.getRepositoryService().getResource(resourceIdList.get(j), new SysResourceOptions());
                                }
                                if(i == checkOnAttr) {
                                    String cType = TriggerResourceUtil.getContentTypeNameFromResource(ms, applicableResource);
                                    if(isGood(cType) && cType.equalsIgnoreCase(filterdContentType)) {
                                        if(!shouldFireTrigger(session, applicableResource))
                                            return false;
                                    } else
                                        return false;
                                }
                                applicableResources.add(applicableResource);
                            }
                        }
                    }
                    // Makes the collected resources available to later code through the trigger
                    // context.
                    triggerContext.addContextAttribute("applicable.resources", applicableResources);
                }
				
			}
			// Example: one passing id at args[1] and one at args[2] store two resources, and the
			// result is true.
			return applicableResources.size() > 0; 
		} catch (Throwable t) {
			// Any Throwable, errors included, is passed to throwException; if that call returns,
			// false is returned.
			throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(), t, session);
		}
		return false;
	}
	
	/**
	 * Checks the configured run field on the resource: for an enum field the current value must
	 * equal the enum id of the configured run label, a null value blocks the trigger, and a
	 * non-enum field lets it fire.
	 */
	private boolean shouldFireTrigger(OpenpagesSession session, Resource resource) throws Exception {
	    
	    boolean triggerMatch = true;
	    
        Property property = ObjectPropertyUtil.findPropertyByPath(getGoodTriggerAttribute(ATTR_TRIGGER_RUN_FIELD), resource, session);
        EnumType enumType = property.getPropertyType().getEnumType();
        if(enumType != null) {
            Integer runTrigger = ObjectPropertyUtil.findEnumValue(getGoodTriggerAttribute(ATTR_TRIGGER_RUN_VALUE), enumType);
            triggerMatch = (property.getValue() != null && runTrigger.compareTo((Integer) property.getValue()) == 0);
        }
        
        return triggerMatch;
	}
}
