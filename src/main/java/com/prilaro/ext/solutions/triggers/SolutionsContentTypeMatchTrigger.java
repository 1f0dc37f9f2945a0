/*
 * Adds a run gate to the content-type match. The trigger applies only when the parent matches and
 * the property at the trigger.run.field path holds the enum value named by trigger.run.value. A
 * non-enum field always passes, an empty field fails, and any exception during the gate check
 * counts as applicable.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.object.ContentTypeMatchTrigger;

import java.util.Map;

/**
 * Condition to evaluate the field that is used to determine if the Trigger Action should run.
 */
public class SolutionsContentTypeMatchTrigger extends ContentTypeMatchTrigger {
    
    private static final String ATTR_TRIGGER_RUN_FIELD = "trigger.run.field";
    private static final String ATTR_TRIGGER_RUN_VALUE = "trigger.run.value";

    public SolutionsContentTypeMatchTrigger(Map<String, Object> triggerAttributes) {
        super(triggerAttributes);
    }

    @Override
    public boolean isApplicable(OpenpagesSession session, Resource resource) {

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
            // A null value returns false before the comparison, so the Integer cast is applied
            // only to a present value.
            if(property.getValue()!=null && runTrigger.compareTo((Integer)property.getValue())==0) {
                return true;
            }
            else {
                return false;
            }
        } catch (Exception e) {
            // Failures resolving the field or the enum value let the trigger run instead of
            // blocking it.
            return true;
        }

    }
}
