package com.prilaro.sdk.trigger;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.i18n.OpenpagesLocale;

import java.util.List;
import java.util.Map;

/** Stand-in for the host's trigger action base: runs when its rule applies. */
public abstract class AbstractTriggerAction {

	private final OpenpagesSession session;
	private final Map<String, Object> actionAttributes;
	private TriggerContext context;

	public AbstractTriggerAction(OpenpagesSession session, Map<String, Object> actionAttributes) {
		this.session = session;
		this.actionAttributes = actionAttributes;
	}

	protected abstract Object process(Object[] args);

	void setContext(TriggerContext context) {
		this.context = context;
	}

	public TriggerContext getContext() {
		return context;
	}

	public OpenpagesSession getOpenpagesSession() {
		return session;
	}

	/** The user's locale: the store has one. */
	public OpenpagesLocale getLocale() {
		return new OpenpagesLocale();
	}

	public Object getActionAttribute(String name) {
		return actionAttributes.get(name);
	}

	/** The attribute as trimmed text, "" when it is not set. */
	public String getGoodActionAttribute(String name) {
		return TriggerEngine.good(actionAttributes.get(name));
	}

	public boolean isGood(String value) {
		return value != null && value.trim().length() > 0;
	}

	/** Throws the localized message of the key, which blocks the operation. */
	public void throwException(String key, List<?> params, Throwable cause, OpenpagesSession session) {
		throw TriggerEngine.error(key, params, cause);
	}
}
