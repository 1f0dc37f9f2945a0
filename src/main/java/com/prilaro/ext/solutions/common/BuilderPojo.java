/*
 * Bundles a property path, an API context, a trigger event handler and a map of GRC objects keyed
 * by string into one mutable holder that can be passed as a single object.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.trigger.AbstractEventHandler;

import java.util.Map;

public class BuilderPojo {
	
	private String propertyPath;
	private Context context ;
	private AbstractEventHandler eventHandler;
	/**
	 * The map is kept by reference, not copied, so changes made through getResourceMap reach every
	 * holder of that same map.
	 */
	private Map<String, IGRCObject> resourceMap;
	
	
	
	
	/**
	 * No argument is checked, so nulls are stored as given, and setters can later replace any
	 * field.
	 */
	public BuilderPojo (String propertyPath, Context context,
			AbstractEventHandler eventHandler,Map<String, IGRCObject> resourceMap) {
		this.propertyPath = propertyPath;
		this.context = context;
		this.eventHandler = eventHandler;
		this.resourceMap = resourceMap;
	}

	public String getPropertyPath() {
		return propertyPath;
	}
	public void setPropertyPath(String propertyPath) {
		this.propertyPath = propertyPath;
	}
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public AbstractEventHandler getEventHandler() {
		return eventHandler;
	}
	public void setEventHandler(AbstractEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}
	public Map<String, IGRCObject> getResourceMap() {
		return resourceMap;
	}
	public void setResourceMap(Map<String, IGRCObject> resourceMap) {
		this.resourceMap = resourceMap;
	}

}
