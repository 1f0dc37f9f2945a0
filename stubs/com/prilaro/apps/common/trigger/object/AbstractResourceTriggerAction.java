package com.prilaro.apps.common.trigger.object;

import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.AbstractTriggerAction;
import com.prilaro.sdk.trigger.TriggerException;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's action base over objects: it hands the objects that the rule found
 * applicable to {@link #processResources(List)}, and wraps what that throws in a TriggerException.
 */
public abstract class AbstractResourceTriggerAction extends AbstractTriggerAction {

	public AbstractResourceTriggerAction(OpenpagesSession session, Map<String, Object> actionAttributes) {
		super(session, actionAttributes);
	}

	protected abstract void processResources(List<Resource> resources) throws Exception;

	@Override
	@SuppressWarnings("unchecked")
	protected Object process(Object[] args) {
		try {
			processResources((List<Resource>) getContext().getContextAttribute("applicable.resources"));
		} catch (TriggerException e) {
			throw e;
		} catch (Exception e) {
			throw new TriggerException(e.getMessage(), e);
		}
		return null;
	}

	/** The field of the resource whose path ("Bundle.Field") the action attribute holds. */
	protected Property getPropertyByPathAttribute(String attribute, Resource resource) throws Exception {
		return ObjectPropertyUtil.findPropertyByPath(getGoodActionAttribute(attribute), resource, getOpenpagesSession());
	}
}
