package com.prilaro.apps.common.trigger.object;

import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.trigger.AbstractTriggerAction;
import com.prilaro.sdk.trigger.TriggerException;

import java.util.ArrayList;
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

	/** The object with all its fields. */
	protected Resource getResource(ResourceId id) {
		return getOpenpagesSession().getRepositoryService().getResource(id);
	}

	/** The fields of the resource whose paths the action attribute lists, comma separated. */
	protected List<Property> getPropertiesByPathAttribute(String attribute, Resource resource) throws Exception {
		List<Property> properties = new ArrayList<Property>();
		for (String path : getGoodActionAttribute(attribute).split(",")) {
			properties.add(ObjectPropertyUtil.findPropertyByPath(path, resource, getOpenpagesSession()));
		}
		return properties;
	}

	/** The field of the content type whose path the action attribute holds. */
	protected PropertyType getPropertyTypeByPathAttribute(String attribute, ContentType contentType) throws Exception {
		PropertyType type = contentType.findPropertyType(getGoodActionAttribute(attribute));
		if (type == null) {
			throw new Exception("Field " + getGoodActionAttribute(attribute) + " not found on " + contentType.getName());
		}
		return type;
	}

	/** The field of the resource whose path ("Bundle.Field") the action attribute holds. */
	protected Property getPropertyByPathAttribute(String attribute, Resource resource) throws Exception {
		return ObjectPropertyUtil.findPropertyByPath(getGoodActionAttribute(attribute), resource, getOpenpagesSession());
	}
}
