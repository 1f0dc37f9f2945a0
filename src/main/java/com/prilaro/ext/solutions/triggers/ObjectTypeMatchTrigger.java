/*
 * Narrows the inherited content type match so that a trigger fires only when every listed enum
 * field on the resource holds its paired value. Field paths and enum value names come from two
 * comma-separated attributes, matched by position.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.object.ContentTypeMatchTrigger;

import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class ObjectTypeMatchTrigger extends ContentTypeMatchTrigger {

	private static final Logger logger = LoggerUtilExtended.getLogger("triggers");

	private static final String ATTR_TRIGGER_FIRE_FIELD = "trigger.fire.fields";
	private static final String ATTR_TRIGGER_FIRE_VALUE = "trigger.fire.values";

	public ObjectTypeMatchTrigger(Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
	}

	@Override
	public boolean isApplicable(OpenpagesSession session, Resource resource) {
		logger.debug(" === ENTERING TRIGGER: " + this.getClass().getName() + " -> isApplicable");
		boolean fireTrigger = false;
		if (!super.isApplicable(session, resource)) {
			logger.debug(" super.isApplicable returned false");
			return fireTrigger;
		}

		// We must pass the check for *all* the fields
		String[] triggerFields = getGoodTriggerAttribute(ATTR_TRIGGER_FIRE_FIELD).split(",");
		String[] triggerFireValues = getGoodTriggerAttribute(ATTR_TRIGGER_FIRE_VALUE).split(",");
		try {
			for (int i = 0; i < triggerFields.length; i++) {
				Property property = ObjectPropertyUtil.findPropertyByPath(triggerFields[i], resource, session);
				EnumType enumType = property.getPropertyType().getEnumType();
				// Fields without an enum type are skipped and do not block firing. An enum field
				// that is empty or holds another value stops the check with false.
				if (enumType != null) {
					Integer runTrigger = ObjectPropertyUtil.findEnumValue(triggerFireValues[i], enumType);
					if (!(property.getValue() != null && runTrigger.equals(property.getValue()))) {
						logger.debug(" returning false as " + triggerFields[i] + " has value " + triggerFireValues[i]);
						return fireTrigger;
					}
				}
			}
			fireTrigger = true;
		} catch (Exception e) {
			// A value list shorter than the field list raises an index error inside the loop,
			// which lands here. fireTrigger stays false for any exception.
			throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(), e, session);
		}
		logger.debug(" === EXITING TRIGGER: " + this.getClass().getName() + " -> isApplicable :: RETURNING " + fireTrigger);
		return fireTrigger;
	}
}
