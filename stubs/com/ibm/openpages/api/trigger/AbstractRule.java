package com.ibm.openpages.api.trigger;

import com.ibm.openpages.api.trigger.events.AssociateResourceEvent;
import com.ibm.openpages.api.trigger.events.CreateResourceEvent;
import com.ibm.openpages.api.trigger.events.UpdateResourceEvent;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host's rule base of the newer API: the configured attributes, and applying to no event unless overridden. */
public abstract class AbstractRule {

	private final HashMap<String, String> attributes = new HashMap<String, String>();

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	void setAttributes(Map<String, Object> configured) {
		for (Map.Entry<String, Object> attribute : configured.entrySet()) {
			attributes.put(attribute.getKey(), attribute.getValue() == null ? null : String.valueOf(attribute.getValue()));
		}
	}

	public boolean isApplicable(CreateResourceEvent event) {
		return false;
	}

	public boolean isApplicable(UpdateResourceEvent event) {
		return false;
	}

	public boolean isApplicable(AssociateResourceEvent event) {
		return false;
	}
}
