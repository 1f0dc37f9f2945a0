package com.prilaro.sdk.trigger;

import com.ibm.openpages.api.trigger.EventEngine;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Stand-in for the host's trigger engine. A configured trigger names the operation, whether it
 * fires before ("pre") or after ("post") it, the rule class with its attributes and the action
 * class with its attributes. The store's operations run through {@link #run}, which fires the
 * matching triggers around the work: the rule's isApplicable, then, if it holds, the action's
 * process. An exception from either blocks the operation: the store is put back as it was before it. Operations that an action runs while its
 * context disables all triggers fire none.
 */
public class TriggerEngine {

	public static class Config {
		final String operation;
		final String position;
		final String ruleClass;
		final Map<String, Object> ruleAttributes;
		final String actionClass;
		final Map<String, Object> actionAttributes;

		public Config(String operation, String position, String ruleClass, Map<String, Object> ruleAttributes,
				String actionClass, Map<String, Object> actionAttributes) {
			this.operation = operation;
			this.position = position;
			this.ruleClass = ruleClass;
			this.ruleAttributes = ruleAttributes;
			this.actionClass = actionClass;
			this.actionAttributes = actionAttributes;
		}
	}

	/** The contexts of the operations under way, innermost first. */
	private static final ThreadLocal<Deque<TriggerContext>> RUNNING = ThreadLocal.withInitial(ArrayDeque::new);

	public static <T> T run(OpenpagesSession session, String operation, String methodName, Object[] args,
			Map<String, Object> contextAttributes, Callable<T> work) {
		TriggerContext context = new TriggerContext(operation, methodName);
		if (contextAttributes != null) {
			for (Map.Entry<String, Object> attribute : contextAttributes.entrySet()) {
				context.addContextAttribute(attribute.getKey(), attribute.getValue());
			}
		}
		boolean disabled = false;
		for (TriggerContext outer : RUNNING.get()) {
			disabled |= outer.isDisableAllTriggers();
		}
		RUNNING.get().push(context);
		Map<Long, Resource> before = new LinkedHashMap<Long, Resource>();
		for (Map.Entry<Long, Resource> object : HostStore.get().objects.entrySet()) {
			before.put(object.getKey(), object.getValue().copy());
		}
		try {
			if (!disabled) {
				fire(session, context, "pre", args);
			}
			T result = work.call();
			context.setReturnedObject(result);
			if (!disabled) {
				fire(session, context, "post", args);
			}
			return result;
		} catch (Exception e) {
			HostStore.get().objects.clear();
			HostStore.get().objects.putAll(before);
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
		} finally {
			RUNNING.get().pop();
		}
	}

	private static void fire(OpenpagesSession session, TriggerContext context, String position, Object[] args) {
		for (Config config : HostStore.get().triggers) {
			if (!config.operation.equals(context.getOperation()) || !config.position.equals(position)) {
				continue;
			}
			try {
				// A trigger whose rule is of the newer API gets the operation's event.
				if (EventEngine.handles(config.ruleClass)) {
					EventEngine.fire(session, context.getOperation(), config.ruleClass, config.ruleAttributes, config.actionClass,
							config.actionAttributes, args);
					continue;
				}
				AbstractTrigger rule = (AbstractTrigger) Class.forName(config.ruleClass).getConstructor(Map.class)
						.newInstance(new HashMap<String, Object>(config.ruleAttributes));
				rule.setContext(context);
				if (rule.isApplicable(session, args)) {
					AbstractTriggerAction action = (AbstractTriggerAction) Class.forName(config.actionClass)
							.getConstructor(OpenpagesSession.class, Map.class)
							.newInstance(session, new HashMap<String, Object>(config.actionAttributes));
					action.setContext(context);
					action.process(args);
				}
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
						: new TriggerException(e.getCause().getMessage(), e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Trigger class can't be made: " + e, e);
			}
		}
	}

	static String good(Object value) {
		return value == null ? "" : String.valueOf(value).trim();
	}

	/** The exception carrying the application string of the key, formatted with the parameters. */
	static TriggerException error(String key, List<?> params, Throwable cause) {
		String text = HostStore.get().strings.getOrDefault(key, key);
		if (params != null && !params.isEmpty()) {
			text = MessageFormat.format(text, params.toArray());
		}
		return new TriggerException(text, cause);
	}
}
