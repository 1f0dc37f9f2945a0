package com.ibm.openpages.api.trigger;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.resource.GRCObject;
import com.ibm.openpages.api.resource.GRCObjectFilter;
import com.ibm.openpages.api.trigger.events.AbstractEvent;
import com.ibm.openpages.api.trigger.events.AssociateResourceEvent;
import com.ibm.openpages.api.trigger.events.CreateResourceEvent;
import com.ibm.openpages.api.trigger.events.UpdateResourceEvent;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's trigger engine, its newer-API side: a configured trigger whose rule
 * is a newer-API rule gets the operation's event (one per child for an association): the rule's
 * isApplicable, then, if it holds, the handler's handleEvent. The event carries the object the
 * operation works on, so changes made before the operation are saved with it.
 */
public class EventEngine {

	/** Whether the rule class is one of the newer API. */
	public static boolean handles(String ruleClass) throws ClassNotFoundException {
		return AbstractRule.class.isAssignableFrom(Class.forName(ruleClass));
	}

	public static void fire(OpenpagesSession session, String operation, String ruleClass, Map<String, Object> ruleAttributes,
			String handlerClass, Map<String, Object> handlerAttributes, Object[] args) {
		Context context = new Context(session);
		List<AbstractEvent> events = new ArrayList<AbstractEvent>();
		if (operation.equals("update.object")) {
			events.add(new UpdateResourceEvent(context, new GRCObject((Resource) args[0], new GRCObjectFilter())));
		} else if (operation.equals("create.object")) {
			events.add(new CreateResourceEvent(context, new GRCObject((Resource) args[0], new GRCObjectFilter())));
		} else if (operation.equals("associate.objects")) {
			for (Object child : (List<?>) args[2]) {
				events.add(new AssociateResourceEvent(context, new Id(((ResourceId) args[1]).getId()), new Id(((ResourceId) child).getId())));
			}
		}
		for (AbstractEvent event : events) {
			AbstractRule rule = make(ruleClass, AbstractRule.class);
			rule.setAttributes(ruleAttributes);
			boolean applies = event instanceof UpdateResourceEvent ? rule.isApplicable((UpdateResourceEvent) event)
					: event instanceof CreateResourceEvent ? rule.isApplicable((CreateResourceEvent) event)
							: rule.isApplicable((AssociateResourceEvent) event);
			if (applies) {
				AbstractEventHandler handler = make(handlerClass, AbstractEventHandler.class);
				handler.setAttributes(handlerAttributes);
				if (event instanceof UpdateResourceEvent) {
					handler.handleEvent((UpdateResourceEvent) event);
				} else if (event instanceof CreateResourceEvent) {
					handler.handleEvent((CreateResourceEvent) event);
				} else {
					handler.handleEvent((AssociateResourceEvent) event);
				}
			}
		}
	}

	private static <T> T make(String className, Class<T> base) {
		try {
			return base.cast(Class.forName(className).getConstructor().newInstance());
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Trigger class can't be made: " + e, e);
		}
	}
}
