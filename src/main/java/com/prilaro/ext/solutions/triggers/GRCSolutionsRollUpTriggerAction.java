package com.prilaro.ext.solutions.triggers;

import com.ibm.openpages.api.metadata.IEnumValue;
import com.ibm.openpages.api.resource.IEnumField;
import com.ibm.openpages.api.resource.IField;
import com.ibm.openpages.api.resource.IFolder;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.resource.IResource;
import com.ibm.openpages.api.resource.util.ResourceUtil;
import com.ibm.openpages.api.service.IResourceService;
import com.ibm.openpages.api.service.IServiceFactory;
import com.ibm.openpages.api.service.ServiceFactory;
import com.ibm.openpages.api.trigger.events.UpdateResourceEvent;
import com.ibm.openpages.api.trigger.ext.DefaultEventHandler;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * When a resource is updated, check whether all objects in its folder have the
 * configured lifecycle value. If so, and the primary parent has the configured
 * value, transition the parent.
 * 
 */
public class  GRCSolutionsRollUpTriggerAction extends DefaultEventHandler {

    private static final Logger logger = LoggerUtilExtended.getLogger("triggers");

    private static final String ATTR_TRIGGER_LIFECYCLE_FIELD = "trigger.lifecycle.field";
    private static final String ATTR_TRIGGER_LIFECYCLE_VALUE = "trigger.lifecycle.value";
    private static final String ATTR_TRIGGER_LIFECYCLE_PARENT_FIELD = "trigger.lifecycle.parent.field";
    private static final String ATTR_TRIGGER_LIFECYCLE_PARENT_VALUE = "trigger.lifecycle.parent.value";
    private static final String ATTR_TRIGGER_LIFECYCLE_PARENT_TRANSITION = "trigger.lifecycle.parent.transition";

    /**
     * We override this method so that we can listen for Update Resource
     * events. We extract the resource for the event and check whether its
     * parent can be transitioned
     * 
     * @param event
     * @return false if a sibling is not ready or the configuration is wrong
     */
    public boolean handleEvent(UpdateResourceEvent event) {
        logger.debug("GRCSolutionsRollUpTriggerAction UpdateResourceEvent");
        try {
            IServiceFactory serviceFactory = ServiceFactory.getServiceFactory(event.getContext());
            IResourceService rs = serviceFactory.createResourceService();
            // Get the resource which caused this event
            IGRCObject resource = (IGRCObject) event.getResource();
           // get the parent object
            IGRCObject parent = (IGRCObject)rs.getGRCObject(resource.getPrimaryParent());

            /*
             * Check if all the fields of the siblings are in the required state and if so transition the parent
             */
            HashMap<String, String> attributes = this.getAttributes();
            String fieldName = (String) attributes.get(ATTR_TRIGGER_LIFECYCLE_FIELD);
            String fieldValue = (String) attributes.get(ATTR_TRIGGER_LIFECYCLE_VALUE);

            logger.debug("GRCSolutionsRollUpTriggerAction Field Name : " + fieldName + ", and value : " + fieldValue);
            // Without a configured sibling value the sibling check is skipped and only the
            // parent's state decides whether it moves.
            if (fieldValue != null) {
            		logger.debug("GRCSolutionsRollUpTriggerAction Testing parent " + resource.getParentFolder().getName() + " containing " +  resource.getParentFolder().getContainees());
            		IFolder folder = resource.getParentFolder();
            		// The list of containees includes the resource that raised the event, so it
            		// must hold the value too; one sibling without a value for this field ends up
            		// in the catch block.
            		List<IResource> siblings = (List<IResource>) folder.getContainees();
            		logger.debug("GRCSolutionsRollUpTriggerAction Testing siblings " + siblings.size());
			    	Iterator<IResource> itr = siblings.iterator();
			        while(itr.hasNext())  {
			            IResource res = (IResource) itr.next();
		        		IGRCObject child = (IGRCObject)rs.getGRCObject(res.getId());
		    		    logger.debug("GRCSolutionsRollUpTriggerAction Testing child " + child.getName());
		            	 IEnumField enumField = (IEnumField)child.getField(fieldName);
		                 IEnumValue enumValue = (IEnumValue) enumField.getEnumValue();
		                 // The first sibling without the configured value stops the roll-up and
		                 // the parent is left as it is.
		                 if (!fieldValue.equals(enumValue.getName())) {
		         		    logger.debug("GRCSolutionsRollUpTriggerAction Sibling not ready " + child.getName());
		                    return false;
		                 }
			       }
			}
            
             fieldName = (String) attributes.get(ATTR_TRIGGER_LIFECYCLE_PARENT_FIELD);
            fieldValue = (String) attributes.get(ATTR_TRIGGER_LIFECYCLE_PARENT_VALUE);
            String fieldTransition = (String) attributes.get(ATTR_TRIGGER_LIFECYCLE_PARENT_TRANSITION);
            IField field = parent.getField(fieldName);
            IEnumValue enumValue = ((IEnumField)field).getEnumValue();
            if (enumValue != null) {
            	   // The parent moves only from the configured parent value, which stops a later
            	   // sibling update from moving it a second time.
            	   if (fieldValue.equals(enumValue.getName())) {
                   ResourceUtil.setFieldValue(field, fieldTransition);
                   // The parent is a different object from the event resource, so it is saved
                   // explicitly here.
                   rs.saveResource(parent);
                   logger.debug("GRCSolutionsRollUpTriggerAction Parent "+parent.getName()+" transitioned to "+fieldTransition);
                   return true;
            	   }
            }
            logger.debug("GRCSolutionsRollUpTriggerAction Parent not ready for transition");
       } catch(Exception e) {
    			logger.error("GRCSolutionsRollUpTriggerAction Transition not defined correctly. Please specify correct fields." + e.toString());
    			return false;
       }
        
        // When the parent is not in the configured state the result is still true; false is
        // returned only for a sibling that is not ready or for an error.
        return true;
    }

}
