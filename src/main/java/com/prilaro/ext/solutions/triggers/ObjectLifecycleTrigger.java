/*
 * Trigger applicability check that requires a value on the configured child field, a parent of the
 * configured content type and a value on the configured child date field. The field paths and the
 * parent type come from trigger attributes named by the constants below. Any exception during the
 * lookups makes the trigger not applicable.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.ext.solutions.common.SolutionsObjectSearchUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.trigger.object.SysResourceOptions;

import java.util.List;
import java.util.Map;

public class ObjectLifecycleTrigger extends SolutionsContentTypeMatchTrigger {
	private static final String ATTR_PARENT_CONTENT_TYPE = "parent.content.type";
	private static final String ATTR_VALUE_FIELD = "child.value.field";
	private static final String ATTR_PARENT_VALUE_DATE_FIELD = "parent.value.date.field";
	private static final String ATTR_CHILD_VALUE_DATE_FIELD = "child.value.date.field";
	public ObjectLifecycleTrigger(Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
	}

	@Override
	public boolean isApplicable(OpenpagesSession session, Resource resource) {
		if(!super.isApplicable(session, resource))
			return false;
		try {
			Property valueProp = ObjectPropertyUtil.findPropertyByPath(this.getGoodTriggerAttribute(ATTR_VALUE_FIELD), resource, session);
			if(valueProp.getValue()==null) {
				return false;
			}
			// Get parent
			MetaDataService ms = session.getMetaDataService();
			// Searches this resource's associations toward the configured parent content type;
			// with none found the trigger does not apply, and with several only the first is
			// loaded.
			List<ResourceSummary> parents = SolutionsObjectSearchUtil.getAssociations(resource.getResourceId(),
					resource.getContentTypeId(),
					ms.getContentTypeId(this.getGoodTriggerAttribute(ATTR_PARENT_CONTENT_TYPE)),
					false, true, session);
			if(parents.size()<1) {
				return false;
			}
			Resource parentResource = session.getRepositoryService().getResource(parents.get(0).getResourceId(),
					new SysResourceOptions());
			Property childValueDateProp = ObjectPropertyUtil.findPropertyByPath(this.getGoodTriggerAttribute(ATTR_CHILD_VALUE_DATE_FIELD), resource, session);
			Property parentValueDateProp = ObjectPropertyUtil.findPropertyByPath(this.getGoodTriggerAttribute(ATTR_PARENT_VALUE_DATE_FIELD), parentResource, session);
			// Once the child date has a value the result is true whether or not the parent date is
			// set; the parent date property is read but does not change the outcome.
			if(childValueDateProp.getValue()==null) {
				return false;
			} else {
				if(parentValueDateProp.getValue()==null) {
					return true;
				} else {

					return true;
				}
			}
		} catch(Exception e) {
			return false;
		}
	}
}
