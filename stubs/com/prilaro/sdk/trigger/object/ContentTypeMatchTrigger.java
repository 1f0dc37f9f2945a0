package com.prilaro.sdk.trigger.object;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;

import java.util.Map;

/**
 * Stand-in for the host's rule that applies to objects of the content types named, comma
 * separated, in the "content.type" attribute.
 */
public class ContentTypeMatchTrigger extends AbstractResourceTrigger {

	public ContentTypeMatchTrigger(Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
	}

	@Override
	public boolean isApplicable(OpenpagesSession session, Resource resource) {
		for (String type : getGoodTriggerAttribute("content.type").split(",")) {
			if (type.trim().equals(resource.getContentType().getName())) {
				return true;
			}
		}
		return false;
	}
}
