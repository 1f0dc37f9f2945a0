package com.prilaro.sdk.trigger;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's trigger context: one per operation, shared by the rules and actions that
 * fire before and after it.
 */
public class TriggerContext {

	private final String operation;
	private final String methodName;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private Object returnedObject;
	private boolean disableAllTriggers;

	TriggerContext(String operation, String methodName) {
		this.operation = operation;
		this.methodName = methodName;
	}

	public String getOperation() {
		return operation;
	}

	public String getMethodName() {
		return methodName;
	}

	/** What the operation returned: null before it runs. */
	public Object getReturnedObject() {
		return returnedObject;
	}

	void setReturnedObject(Object returnedObject) {
		this.returnedObject = returnedObject;
	}

	/** Set by an action: the operations it runs itself fire no triggers. */
	public void setDisableAllTriggers(boolean disableAllTriggers) {
		this.disableAllTriggers = disableAllTriggers;
	}

	boolean isDisableAllTriggers() {
		return disableAllTriggers;
	}

	public Object getContextAttribute(String name) {
		return attributes.get(name);
	}

	public void addContextAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
