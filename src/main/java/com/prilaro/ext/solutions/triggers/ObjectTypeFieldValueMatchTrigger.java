/*
 * Decides whether a property-change trigger fires for a resource. The resource must be of the
 * content type named by a trigger attribute, and the inherited change detection must accept it. A
 * configured enum field on the resource must also hold one of a comma-separated list of enum value
 * names.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.DetectPropertyChangeTrigger;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class ObjectTypeFieldValueMatchTrigger extends DetectPropertyChangeTrigger {

	private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
	private static final String ATTR_OBJECT_TYPE_FIELD = "object.type.field";
	private static final String ATTR_OBJECT_TYPE_VALUE_SET = "object.type.value.set";
	private static final String ATTR_CONTENT_TYPE = "content.type";

	public ObjectTypeFieldValueMatchTrigger(Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
	}

	/**
	 * Returns false for a resource with no content type id, or of another type, or rejected by the
	 * inherited check. It also returns false when the configured field is not an enum field, is
	 * empty, or holds none of the listed values.
	 */
	@Override
	public boolean isApplicable(OpenpagesSession session, Resource resource) {
		logger.debug(" === ENTERING TRIGGER: " + this.getClass().getName() + " -> isApplicable");
		boolean contentTypeMatch = false;
		try {

			MetaDataService metaDataService = session.getMetaDataService();
			ContentType contType = metaDataService.getContentType(getGoodTriggerAttribute(ATTR_CONTENT_TYPE));
			if (resource.getContentTypeId() != null) {
				// The content type is compared first, so the inherited change check runs only for
				// resources of the configured type.
				if (!resource.getContentTypeId().equals(contType.getContentTypeId()) || !super.isApplicable(session, resource)) {
					logger.debug(" === EXITING TRIGGER: " + this.getClass().getName() + " -> isApplicable :: RETURNING " + contentTypeMatch);
					return contentTypeMatch;
				}

				// Now let's check if the current object has a field with the given name and a given value
				Property property = ObjectPropertyUtil.findPropertyByPath(getGoodTriggerAttribute(ATTR_OBJECT_TYPE_FIELD), resource, session);
				EnumType enumType = property.getPropertyType().getEnumType();

				if (enumType != null) {
					// Entries are not trimmed, so each one, spaces included, goes to findEnumValue
					// as written. Example: with the value set Open,Closed and the field holding
					// the value for Closed, the first entry fails, the second matches, and the
					// loop stops with true.
					String[] statusValues = getGoodTriggerAttribute(ATTR_OBJECT_TYPE_VALUE_SET).split(",");
					if (statusValues != null && statusValues.length > 0) {
						for (String statusValue : statusValues) {

							Integer runTrigger = ObjectPropertyUtil.findEnumValue(statusValue, enumType);
							contentTypeMatch = ((property.getValue() != null && runTrigger.equals(property.getValue())));
							if (contentTypeMatch) {
								break;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			// Any exception from the lookups is logged with its stack trace and handed to
			// throwException with the generic unknown-error key.
			logger.error("Error while in " + this.getClass().getName() + " : " + e.getMessage(), e);
			throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(), e, session);
		}

		logger.debug(" === EXITING TRIGGER: " + this.getClass().getName() + " -> isApplicable :: RETURNING " + contentTypeMatch);
		return contentTypeMatch;

	}

}
