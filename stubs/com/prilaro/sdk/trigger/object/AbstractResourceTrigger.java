package com.prilaro.sdk.trigger.object;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.trigger.AbstractTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's rule base over objects: it asks {@link #isApplicable(OpenpagesSession,
 * Resource)} for each object of the operation and keeps those that apply under the context
 * attribute "applicable.resources", where the action finds them. For an association the objects
 * are the parent (argument 1), or the children (argument 2) when "check.on" is "child"; otherwise
 * the objects (or ids of objects) the operation was given.
 */
public abstract class AbstractResourceTrigger extends AbstractTrigger {

	protected static final String ATTR_CHECK_ON = "check.on";
	protected static final String CHECK_ON_PARENT = "parent";

	public AbstractResourceTrigger(Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
	}

	public abstract boolean isApplicable(OpenpagesSession session, Resource resource) throws Exception;

	@Override
	public boolean isApplicable(OpenpagesSession session, Object[] args) {
		List<Object> candidates = new ArrayList<Object>();
		if (getContext().getOperation().endsWith("associate.objects")) {
			Object arg = args["child".equalsIgnoreCase(getGoodTriggerAttribute(ATTR_CHECK_ON)) ? 2 : 1];
			candidates.addAll(arg instanceof List ? (List<?>) arg : List.of(arg));
		} else {
			for (Object arg : args) {
				candidates.addAll(arg instanceof List ? (List<?>) arg : List.of(arg));
			}
		}
		List<Resource> applicable = new ArrayList<Resource>();
		for (Object candidate : candidates) {
			Resource resource = candidate instanceof ResourceId
					? HostStore.get().objects.get(((ResourceId) candidate).getId()).copy() : (Resource) candidate;
			try {
				if (isApplicable(session, resource)) {
					applicable.add(resource);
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
