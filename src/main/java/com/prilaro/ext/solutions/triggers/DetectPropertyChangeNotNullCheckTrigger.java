package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.DetectPropertyChangeTrigger;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Trigger extension of com.prilaro.apps.common.trigger.object.DetectPropertyChangeTrigger
 * that applies only when every property listed in "fields" has a non-null value.
 * 
 *  <br><b>NOTE:</b> This is a configuration trigger that flags the data object containing a matching property value so any other trigger can fire on such an object.
 *  No action is performed by this trigger action on found object
 *  
 *  <p>
 * 	<table border="1">
 *   <tr><th>Attribute</th><th>Mandatory</th><th>Example</th></tr>
 *   <tr><td>dependent.property.path</td><td>yes</td><td>PPT_CASE_CUSTOM_INT2</td></tr>
 *   <tr><td>check.on</td><td>no</td><td>This is string type - 'parent' or 'children'. By default checks on current resource</td></tr>
 *   <tr><td>before.prop.path</td><td>no</td><td>If specified - checks whether its old value matches with $value.to.lookup$ and changed to value.to.lookup</td></tr>
 *   <tr><td>value.to.lookup</td><td>no</td><td>Check with before.prop.path is required property</td></tr>
 * </table>
 * 
 */
public class DetectPropertyChangeNotNullCheckTrigger extends
		DetectPropertyChangeTrigger {

	   private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
	  
	    private final static String ATTR_TRIGGER_FIELD = "fields";

	public DetectPropertyChangeNotNullCheckTrigger(Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
  }
	/**
	 * Applies only when the base change detection applies and every path in "fields" has a
	 * non-null derived value. One null value makes it return false immediately.
	 */
	@Override
	public boolean isApplicable(OpenpagesSession session, Resource resource){
		logger.debug(" === ENTERING TRIGGER: " + this.getClass().getName() + " -> isApplicable");
			boolean contentTypeMatch = false;
			try {
				
				if(!super.isApplicable(session, resource))
					return contentTypeMatch;
				// The fields attribute is split on commas as written, so spaces around the commas
				// become part of the path.
				String[] fields = getGoodTriggerAttribute(ATTR_TRIGGER_FIELD).split(",");
				for(String field : fields){
					logger.debug(" ** field: " + field);
					Property property = ObjectPropertyUtil.findPropertyByPath(field, resource,	session);
					logger.debug(property.getName() + " : " + property.getDerivedValue());
					if (property.getDerivedValue() == null) {
						return false;
						
					} else{
						// Stays false if the fields list yields no paths to check, so the trigger
						// then does not apply.
						contentTypeMatch = true;
					}
				}
			} 
			catch (Exception e) {
				logger.error("Error while in " + this.getClass().getName() + " : " + e.getMessage(), e);
				// Errors are raised as a trigger error rather than treated as "not applicable".
				throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(), e, session);
			} finally {
				logger.debug(" === EXITING TRIGGER: " + this.getClass().getName() + " -> isApplicable :: RETURNING " + contentTypeMatch);
			}
			return contentTypeMatch;
	}
	
}
