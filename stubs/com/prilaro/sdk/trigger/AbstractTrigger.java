package com.prilaro.sdk.trigger;

import com.prilaro.sdk.OpenpagesSession;

import java.util.List;
import java.util.Map;

/** Stand-in for the host's trigger rule base: decides whether the action runs for an operation. */
public abstract class AbstractTrigger {

	private final Map<String, Object> triggerAttributes;
	private TriggerContext context;

	public AbstractTrigger(Map<String, Object> triggerAttributes) {
		this.triggerAttributes = triggerAttributes;
	}

	public abstract boolean isApplicable(OpenpagesSession session, Object[] args);

	void setContext(TriggerContext context) {
		this.context = context;
	}

	public TriggerContext getContext() {
		return context;
	}

	public Object getTriggerAttribute(String name) {
		return triggerAttributes.get(name);
	}

	/** The attribute as trimmed text, "" when it is not set. */
	public String getGoodTriggerAttribute(String name) {
		return TriggerEngine.good(triggerAttributes.get(name));
	}

	public boolean isGood(String value) {
		return value != null && value.trim().length() > 0;
	}

	/** Throws the localized message of the key, which blocks the operation. */
	public void throwException(String key, List<?> params, Throwable cause, OpenpagesSession session) {
		throw TriggerEngine.error(key, params, cause);
	}
}
