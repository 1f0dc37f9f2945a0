package com.prilaro.apps.common.trigger.object;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.object.AbstractResourceTrigger;

import java.util.Map;

/**
 * Stand-in for the host's rule that applies when the operation changed one of the fields listed,
 * comma separated, in the "fields" attribute.
 */
public class DetectPropertyChangeTrigger extends AbstractResourceTrigger {

	public DetectPropertyChangeTrigger(Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
	}

	@Override
	public boolean isApplicable(OpenpagesSession session, Resource resource) throws Exception {
		for (String path : getGoodTriggerAttribute("fields").split(",")) {
			PropertyType type = resource.getContentType().findPropertyType(path);
			if (type != null && resource.getModifiedTypes().contains(type)) {
				return true;
			}
		}
		return false;
	}
}
