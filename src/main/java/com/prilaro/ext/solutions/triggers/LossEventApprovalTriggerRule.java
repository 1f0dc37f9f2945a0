/*
 * Decides whether the LossEvent approval action should run for a changed resource. After the
 * inherited property-change check passes, the configured status field must be an enum whose
 * current value equals one of the comma-separated configured labels. The configured not-null field
 * must also hold a value that passes isGood. Any exception is logged and handed to throwException
 * with the unknown-error key.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.DetectPropertyChangeTrigger;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * 
 * LossEventApprovalTriggerRule applies when the status field holds one of the configured values
 * and the configured not-null field has a value.
 * 
 */
public class LossEventApprovalTriggerRule extends DetectPropertyChangeTrigger {

    private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
    
	
    /** {@value} */
    private static final String ATTR_TRIGGER_STATUS_FIELD = "trigger.status.field";
    /** {@value} */
	private static final String ATTR_TRIGGER_STATUS_VALUE = "trigger.status.value";
	/** {@value} */
	private static final String ATTR_TRIGGER_NOT_NULL_FIELD = "trigger.not.null.field";
	
	/**
	 * LossEventApprovalTriggerRule constructor 
	 * @param triggerAttributes
	 */
    public LossEventApprovalTriggerRule(Map<String, Object> triggerAttributes) {
        super(triggerAttributes);
    }

    /**
     * Checks that the status field matches one of the configured values and the not-null field is set
     * @param session openpages session
     * @param resource Resource Object
     */
    @Override
    public boolean isApplicable(OpenpagesSession session, Resource resource) {
       
        logger.debug(" === ENTERING TRIGGER: "+getClass().getName()+" -> isApplicable");
        
        boolean triggerMatch = false;

        try {                
            // Change detection is delegated to DetectPropertyChangeTrigger first; when it fails,
            // no field here is read.
            if(!super.isApplicable(session, resource)) {
                return triggerMatch;
            }

            Property property = ObjectPropertyUtil.findPropertyByPath(getGoodTriggerAttribute(ATTR_TRIGGER_STATUS_FIELD), resource, session);
            EnumType enumType = property.getPropertyType().getEnumType();
            // A status field without an enum type never matches, so the rule yields false.
            if(enumType != null) {
            	// Labels are split on commas without trimming, so 'A, B' yields 'A' and ' B', and
            	// each label is resolved to an enum id of the status field.
            	String[] statusValues = getGoodTriggerAttribute(ATTR_TRIGGER_STATUS_VALUE).split(",");
            	
            	if(statusValues != null && statusValues.length > 0) {
            		for(String statusValue: statusValues) {
	            		Integer runTrigger = ObjectPropertyUtil.findEnumValue(statusValue, enumType);
	                    // A null current value never matches, and the first matching label ends
	                    // the loop.
	                    triggerMatch = (property.getValue() != null && runTrigger.equals(property.getValue()));
	                    if(triggerMatch) {
	                    	break;
	                    }
            		}
            	}
            }
            
            if(triggerMatch) {
            	property = ObjectPropertyUtil.findPropertyByPath(getGoodTriggerAttribute(ATTR_TRIGGER_NOT_NULL_FIELD), 
            																resource, session);
            	// The second field counts as set only when it exists, its value is non-null and
            	// the string form of that value passes isGood.
            	triggerMatch = (property != null) && (property.getValue() != null) && 
            							isGood(property.getValue().toString());
            }
            
            
        } catch (Exception e) {
            logger.error("Error while in "+getClass().getName()+" : " + e.getMessage(), e);
            throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(), e, session);
        }  
        logger.debug(" === EXITING TRIGGER: "+getClass().getName()+" -> isApplicable :: RETURNING "+triggerMatch);
        return triggerMatch;
    }

  
}
