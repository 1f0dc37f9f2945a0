/*
 * Matches resources by content type. On updates it further requires that the modified fields
 * include "versions". Creates and other operations pass once the content type matches.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.TriggerContext;
import com.prilaro.sdk.trigger.object.ContentTypeMatchTrigger;

import java.util.List;
import java.util.Map;

public class WordImportTrigger extends ContentTypeMatchTrigger {

	public WordImportTrigger(Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
	}
	
	@Override
	public boolean isApplicable(OpenpagesSession session, Resource resource) {
		TriggerContext triggerContext = this.getContext();
		if (!super.isApplicable(session, resource)) {
			return false;
		}
		
		//When operation is update we should only run this on binary field changes.
		if("update.object".equals(triggerContext.getOperation())) {
			try {
				// If the modified-field lookup fails, the stack trace is printed and the trigger
				// does not apply.
				List<String> modifiedFields = ObjectPropertyUtil.getModifiedFields(resource);
				if (modifiedFields.contains("versions")){
					return true;				
				} else {
					return false;
				}
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

}
