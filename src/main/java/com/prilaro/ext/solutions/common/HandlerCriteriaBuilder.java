/*
 * Builds a Criteria from a file name plus the attribute map of the wrapped event handler. run only
 * logs an error.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.trigger.ext.DefaultEventHandler;

import java.util.Map;

public class HandlerCriteriaBuilder extends CriteriaBuilder {

private DefaultEventHandler handler;
	
	
	public HandlerCriteriaBuilder(DefaultEventHandler handler) {
		super();
		this.setHandler(handler);
	}

	@Override
	public Criteria build(String filename){	
		// A handler must have been set first; with a null handler this line throws
		// NullPointerException.
		Map<String, String> triggerAttributes = this.getHandler().getAttributes();
		
		return new Criteria(filename, triggerAttributes);
		
	}	
	public DefaultEventHandler getHandler() {
		return handler;
	}

	public void setHandler(DefaultEventHandler handler) {
		this.handler = handler;
	}
	
	/// run is not valid in this class
	@Override
	public void run() {
		LoggerFactory.getLoggerFactory().getLogger().error("run is not valid in this class");
	}


}
