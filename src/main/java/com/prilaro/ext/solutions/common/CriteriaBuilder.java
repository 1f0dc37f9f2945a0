/*
 * Chooses a concrete CriteriaBuilder from the runtime type of the object passed in. Callers then
 * obtain a Criteria through build and start processing through run without knowing which kind of
 * source supplied the settings.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.trigger.ext.DefaultEventHandler;
import com.ibm.openpages.api.trigger.ext.DefaultRule;

public abstract class CriteriaBuilder {
	
	
	
	/**
	 * Checks run in order: event handler, rule, then settings pojo. Anything else, including null,
	 * is logged and null is returned, so callers must check the result.
	 */
	public static CriteriaBuilder getInstance(Object obj) {
		LoggerFactory.getLoggerFactory().getLogger().
		debug("instanceof: "+obj);
		
		if(obj instanceof DefaultEventHandler){
			LoggerFactory.getLoggerFactory().getLogger().
			debug("instanceof DefaultEventHandler");
			return new HandlerCriteriaBuilder((DefaultEventHandler )obj);
			
		}else if(obj instanceof DefaultRule){
			LoggerFactory.getLoggerFactory().getLogger().
			debug("instanceof DefaultRule");
			return new RuleCriteriaBuilder((DefaultRule) obj);
		}else if(obj instanceof BuilderPojo){
			LoggerFactory.getLoggerFactory().getLogger().
			debug("instanceof BuilderPojo");
			return new SettingsCriteriaBuilder((BuilderPojo) obj);
		}
		LoggerFactory.getLoggerFactory().getLogger().
		debug("returning null");
		 return null; 
			
		
		
	}
	
	public abstract Criteria build(String name);
	protected CriteriaBuilder(){
	}
	public abstract void run() throws Exception;

}
