package com.prilaro.sdk.trigger.object;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.AbstractTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's rule base over objects: it asks {@link #isApplicable(OpenpagesSession,
 * Resource)} for each object of the operation and keeps those that apply under the context
 * attribute "applicable.resources", where the action finds them.
 */
public abstract class AbstractResourceTrigger extends AbstractTrigger {

	public AbstractResourceTrigger(Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
	}

	public abstract boolean isApplicable(OpenpagesSession session, Resource resource) throws Exception;

	@Override
	public boolean isApplicable(OpenpagesSession session, Object[] args) {
		List<Resource> applicable = new ArrayList<Resource>();
		for (Object arg : args) {
			try {
				if (arg instanceof Resource && isApplicable(session, (Resource) arg)) {
					applicable.add((Resource) arg);
				}
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(), e, session);
			}
		}
		getContext().addContextAttribute("applicable.resources", applicable);
		return !applicable.isEmpty();
	}
}
