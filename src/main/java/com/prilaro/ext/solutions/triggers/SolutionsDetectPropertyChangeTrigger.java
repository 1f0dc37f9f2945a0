/*
 * Adds a run gate after the parent's property-change detection. The trigger applies only when the
 * property at the trigger.run.field path holds the enum value named by trigger.run.value.
 * Exceptions from the parent check propagate to the caller, while failures inside the gate return
 * true. A field without an enum type passes, and an empty field fails.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.DetectPropertyChangeTrigger;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

import java.util.Map;

/**
 * Condition to evaluate the field that is used to determine if the Trigger Action should run.
 */
public class SolutionsDetectPropertyChangeTrigger extends DetectPropertyChangeTrigger  {
    
    private static final String ATTR_TRIGGER_RUN_FIELD = "trigger.run.field";
    private static final String ATTR_TRIGGER_RUN_VALUE = "trigger.run.value";

    public SolutionsDetectPropertyChangeTrigger(Map<String, Object> triggerAttributes) {
        super(triggerAttributes);
    }

    
    @Override
    public boolean isApplicable(OpenpagesSession session, Resource resource) throws Exception {

        if (!super.isApplicable(session, resource)) {
            return false;
        }

        try {
            // The field path comes from the trigger attributes and is resolved against this
            // resource and session.
            Property property = ObjectPropertyUtil.findPropertyByPath(getGoodTriggerAttribute(ATTR_TRIGGER_RUN_FIELD), resource, session);
            EnumType enumType = property.getPropertyType().getEnumType();
            if(enumType == null) {
                return true;
            }
            Integer runTrigger = ObjectPropertyUtil.findEnumValue(getGoodTriggerAttribute(ATTR_TRIGGER_RUN_VALUE), enumType);
            // The value is cast to Integer only after the null check.
            if(property.getValue()!=null && runTrigger.compareTo((Integer)property.getValue())==0) {
                return true;
            }
            else {
                return false;
            }
        } catch (Exception e) {
            return true;
        }

    }
}
