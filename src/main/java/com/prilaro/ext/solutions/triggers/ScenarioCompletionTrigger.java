/*
 * Matches resources by content type as the parent trigger does. Any Throwable from that check is
 * handed to throwException with the unknown-error key and the cause.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.object.ContentTypeMatchTrigger;

import java.util.ArrayList;
import java.util.Map;

public class ScenarioCompletionTrigger extends ContentTypeMatchTrigger {

	public ScenarioCompletionTrigger(Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
	}
	
	@Override
	public boolean isApplicable(OpenpagesSession session, Resource resource) {
		// This stays false unless the parent check returns normally.
		boolean contentTypeMatch = false;
		
		 try {
			 contentTypeMatch = super.isApplicable(session, resource);

         } catch (Throwable t) {
           throwException("com.prilaro.trigger.unknown.error", new ArrayList<Object>(), t, session);
         }
		
		return contentTypeMatch;
	}

}
