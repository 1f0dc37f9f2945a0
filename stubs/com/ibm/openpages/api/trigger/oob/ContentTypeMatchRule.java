package com.ibm.openpages.api.trigger.oob;

import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.resource.IResource;
import com.ibm.openpages.api.trigger.events.AssociateResourceEvent;
import com.ibm.openpages.api.trigger.events.CreateResourceEvent;
import com.ibm.openpages.api.trigger.events.UpdateResourceEvent;
import com.ibm.openpages.api.trigger.ext.DefaultRule;
import com.prilaro.sdk.HostStore;

/**
 * Stand-in for the host's rule that applies to objects of the content types named, comma
 * separated, in "content.type". For an association the object is the parent, or the child when
 * "check.on" is "child".
 */
public class ContentTypeMatchRule extends DefaultRule {

	@Override
	public boolean isApplicable(CreateResourceEvent event) {
		return matches(event.getCreatedResource());
	}

	@Override
	public boolean isApplicable(UpdateResourceEvent event) {
		return matches(event.getResource());
	}

	@Override
	public boolean isApplicable(AssociateResourceEvent event) {
		Id id = "child".equalsIgnoreCase(getAttributes().get("check.on")) ? event.getChild() : event.getParent();
		return matches(HostStore.get().objects.get(id.longValue()).getContentType().getName());
	}

	private boolean matches(IResource resource) {
		return resource instanceof IGRCObject && matches(((IGRCObject) resource).getType().getName());
	}

	private boolean matches(String typeName) {
		String types = getAttributes().get("content.type");
		for (String type : types == null ? new String[0] : types.split(",")) {
			if (type.trim().equals(typeName)) {
				return true;
			}
		}
		return false;
	}
}
