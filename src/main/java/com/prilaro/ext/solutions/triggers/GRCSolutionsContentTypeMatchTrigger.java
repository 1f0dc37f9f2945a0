package com.prilaro.ext.solutions.triggers;

import com.ibm.openpages.api.metadata.IEnumValue;
import com.ibm.openpages.api.resource.IEnumField;
import com.ibm.openpages.api.resource.IField;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.resource.util.ResourceUtil;
import com.ibm.openpages.api.trigger.events.CreateResourceEvent;
import com.ibm.openpages.api.trigger.events.UpdateResourceEvent;
import com.ibm.openpages.api.trigger.ext.DefaultRule;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;

import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class GRCSolutionsContentTypeMatchTrigger extends DefaultRule {
	
	private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
	
	private static final String ATTR_CONTENT_TYPE = "content.type";
    private static final String ATTR_TRIGGER_RUN_FIELD = "trigger.run.field";
    private static final String ATTR_TRIGGER_RUN_VALUE = "trigger.run.value";

	/**
	 * Determine whether the configured run field was modified to one of the configured run values
	 */
	public boolean isTriggerRun(IGRCObject resource) {
    	    // The trigger runs always if no run field is configured, otherwise only if that field
    	    // was modified and now holds one of the comma separated run values.
	    try {
		// With no run field configured the rule always fires; with a run field but no run values
		// it never fires.
		HashMap<String,String> attributes = this.getAttributes();
		String triggerRunField =  attributes.get(ATTR_TRIGGER_RUN_FIELD);
		String triggerRunValues =  attributes.get(ATTR_TRIGGER_RUN_VALUE);

		// If the field name is not specified, let the trigger run
		if (triggerRunField == null) {
		    return true;
		}
		// If the value name is not specified, do not let the trigger run
		if (triggerRunValues == null) {
            return false;
		}
		IEnumField enumField = (IEnumField) resource.getField (triggerRunField);
		// The rule fires only when the run field is among the modified fields, so a save that
		// leaves that field unchanged does not fire it even if the field already holds a run
		// value.
		List<IField> modFields = ResourceUtil.getModifiedFields(resource);
		for (IField field : modFields) {
		    if (field.getId().equals(enumField.getId())) {
				IEnumValue enumValue = enumField .getEnumValue();
				if (enumValue == null) {
				    return false;
				}
				logger.debug("GRCSolutionsContentTypeMatchTrigger triggerRunValue " + triggerRunValues +  ", fieldValue " + enumValue.getName());
				// Values are split on commas without trimming, so "A, B" matches "A" and " B" but
				// not "B"; each match is exact and case-sensitive.
				String[] triggerRunValue = triggerRunValues.split(",");
				for (int i = 0; i < triggerRunValue.length; i++) {
				    if (triggerRunValue[i].contentEquals(enumValue.getName())) {
						return true;
				    }
				}
		    }
		}
	    } catch (Exception e) {
		// Any failure here, such as a run field that is not an enum field, is logged and the rule
		// does not fire.
		logger.error("GRCSolutionsContentTypeMatchTrigger Rule not defined correctly. Please specify a run field." + e.toString());
		return false;
	    }

	    return false;
	}
	
	/**
	 * Determine whether the content type field has a content type name for the resourceType
	 */
	public boolean isContentType(IGRCObject resource) {
		// Folders, a null resource and a resource without a type never match.
		if ((resource == null) || (resource.getType() == null) || resource.isFolder() )
			return false;
		HashMap<String,String> attributes = this.getAttributes();
		String contentTypeName =  attributes.get(ATTR_CONTENT_TYPE);
		if ((contentTypeName == null) || (contentTypeName.trim().length() == 0))
			return false;
		
		logger.debug("GRCSolutionsContentTypeMatchTrigger contentTypeName " + contentTypeName +  ", resourceType " + resource.getType().getName() );
        // The configured content type must equal the type name exactly; surrounding spaces are
        // accepted by the check above but then fail this comparison.
        return (contentTypeName.equals(resource.getType().getName()));
    }

	/**
	 * Determines if the trigger should fire on create resource
	 * 
	 * @param event the create event
	 * @return true if the trigger applies
	 */
	public boolean isApplicable(CreateResourceEvent event) {
		logger.debug("GRCSolutionsContentTypeMatchTrigger isApplicable Create");
		// The content type check runs first, so the run field is only read for resources of the
		// configured type.
		if (isContentType((IGRCObject) event.getCreatedResource())) {
		    return isTriggerRun((IGRCObject) event.getCreatedResource());
		}
		return false;
	}
	
	/**
	 * Determines if the trigger should fire on update resource
	 * 
	 * @param event the update event
	 * @return true if the trigger applies
	 */
	public boolean isApplicable(UpdateResourceEvent event) {
		logger.debug("GRCSolutionsContentTypeMatchTrigger isApplicable Update");
		if (isContentType((IGRCObject) event.getResource())) {
		    return isTriggerRun((IGRCObject) event.getResource());
				
		}
		return false;
	}
	
}
