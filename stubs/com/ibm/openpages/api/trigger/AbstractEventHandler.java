package com.ibm.openpages.api.trigger;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.trigger.events.AssociateResourceEvent;
import com.ibm.openpages.api.trigger.events.CreateResourceEvent;
import com.ibm.openpages.api.trigger.events.UpdateResourceEvent;
import com.prilaro.sdk.trigger.TriggerException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's event handler base of the newer API: the configured attributes, one
 * handleEvent per event (doing nothing unless overridden) and throwException, which blocks the
 * operation with the message.
 */
public abstract class AbstractEventHandler {

	private final HashMap<String, String> attributes = new HashMap<String, String>();

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	void setAttributes(Map<String, Object> configured) {
		for (Map.Entry<String, Object> attribute : configured.entrySet()) {
			attributes.put(attribute.getKey(), attribute.getValue() == null ? null : String.valueOf(attribute.getValue()));
		}
	}

	public boolean handleEvent(CreateResourceEvent event) {
		return true;
	}

	public boolean handleEvent(UpdateResourceEvent event) {
		return true;
	}

	public boolean handleEvent(AssociateResourceEvent event) {
		return true;
	}

	/** Blocks the operation: the message, with the parameters filled in, is what the user sees. */
	public void throwException(String message, List<?> params, Throwable cause, Context context) {
		throw new TriggerException(params == null || params.isEmpty() ? message : MessageFormat.format(message, params.toArray()), cause);
	}
}
