/*
 * Wraps the inherited content-type match so any Throwable it raises goes to throwException with
 * the unknown-error key.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.object.ContentTypeMatchTrigger;

import java.util.ArrayList;
import java.util.Map;

public class AuditValidateCloseTrigger extends ContentTypeMatchTrigger {

	
	/**
	 * The constructor of the class.
	 * 
	 * @param triggerAttributes
	 *            a Map with the string attributes of the trigger
	 */
	public AuditValidateCloseTrigger(Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
	}

	@Override
	public boolean isApplicable(OpenpagesSession session, Resource resource){
		boolean contentTypeMatch = false;
		try {
			// The match itself comes from ContentTypeMatchTrigger.
			contentTypeMatch = super.isApplicable(session, resource);
		} catch (Throwable t) {
			throwException("com.prilaro.trigger.unknown.error", new ArrayList<Object>(),t, session);
		}
		// If throwException returns normally after a failure, false is returned.
		return contentTypeMatch;
	}
}
