/*
 * Rule that admits an association event only when the base content-type match passes, the child
 * object's type is ModelScorecard and the parent's type is Model.
 */
package com.prilaro.ext.solutions.triggers;

import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.service.IResourceService;
import com.ibm.openpages.api.service.ServiceFactory;
import com.ibm.openpages.api.trigger.events.AssociateResourceEvent;
import com.ibm.openpages.api.trigger.oob.ContentTypeMatchRule;

/**
 * Decide if the trigger can perform or not
 *
 */
public class ModelTierScorecardRule extends ContentTypeMatchRule {
	@Override
	public boolean isApplicable(AssociateResourceEvent event) {
			if(!super.isApplicable(event)) {
				return false;
			}
			// Both ends are loaded by id so their type names can be compared; the names must match
			// exactly.
			IResourceService rs = ServiceFactory.getServiceFactory(event.getContext()).createResourceService();
			IGRCObject objChild = rs.getGRCObject(event.getChild());
			IGRCObject objParent = rs.getGRCObject(event.getParent());
			LoggerFactory.getLoggerFactory().getLogger().debug("objChild:"+objChild.getType().getName()+ " objParent" + objParent.getType().getName());
			return objChild.getType().getName().equals("ModelScorecard") && objParent.getType().getName().equals("Model");
	}
}
