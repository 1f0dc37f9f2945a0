/*
 * Sets date fields on an updated issue according to its lifecycle status. Every field name and
 * status value comes from the trigger attributes. A status in the comma separated request list
 * sets the lifecycle due date to today plus the configured day count. The granted status moves the
 * requested date into the due date, and the denied status drops the request; both then clear the
 * requested and lifecycle due dates. Any exception, such as one from an unset attribute or a
 * missing field, is logged and the handler returns false.
 */
package com.prilaro.ext.solutions.triggers;

import com.ibm.openpages.api.metadata.IEnumValue;
import com.ibm.openpages.api.resource.IDateField;
import com.ibm.openpages.api.resource.IEnumField;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.trigger.events.UpdateResourceEvent;
import com.ibm.openpages.api.trigger.ext.DefaultEventHandler;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

/**
 * Sets the configured date fields when the lifecycle status reaches a particular value
 * 
 */

public class GRCSolutionsIssueLifecycleTriggerAction 
                extends DefaultEventHandler {

    private static final Logger logger = LoggerUtilExtended.getLogger("triggers");

    /**
     * These keys name trigger attributes and have no defaults, so an attribute that the taken path
     * reads but that is unset makes it throw. For example, an unset request list makes the split
     * below throw, and the catch block returns false.
     */
    private static final String ATTR_TRIGGER_LCSTATUS_FIELD = "trigger.lctransition.field";
    private static final String ATTR_LCDUEDATE_FIELD = "trigger.lcduedate.field";
    private static final String ATTR_STATUS_REQUESTS = "trigger.status.requests";
    private static final String ATTR_TRIGGER_REQUEST_DAYS = "trigger.request.days";
    private static final String ATTR_DUE_DATE_FIELD = "trigger.due.date.field";
    private static final String ATTR_REQUESTED_DATE_FIELD = "trigger.requested.date.field";
    private static final String ATTR_TRIGGER_STATUS_GRANTED = "trigger.lctransition.granted";
    private static final String ATTR_TRIGGER_STATUS_DENIED = "trigger.lctransition.denied";

    /**
     * We override this method so that we can listen for Update Resource
     * events. We extract the resource for the event and act on its
     * lifecycle status
     * 
     * @param event
     * @return false if the status is empty or the configuration is wrong
     */
    public boolean handleEvent(UpdateResourceEvent event) {
        logger.debug("GRCSolutionsIssueLifecycleTriggerAction UpdateResourceEvent");
        try {
        	IGRCObject resource = (IGRCObject) event.getResource();
            HashMap<String, String> attributes = this.getAttributes();
            String statusField = (String) attributes.get(ATTR_TRIGGER_LCSTATUS_FIELD);
            String lcDueDateField = (String) attributes.get(ATTR_LCDUEDATE_FIELD);
            String statusRequests = (String) attributes.get(ATTR_STATUS_REQUESTS);
            String requestDays = (String) attributes.get(ATTR_TRIGGER_REQUEST_DAYS);
            String requestedDateField = (String) attributes.get(ATTR_REQUESTED_DATE_FIELD);
            String dueDateField = (String) attributes.get(ATTR_DUE_DATE_FIELD);
            String statusGranted = (String) attributes.get(ATTR_TRIGGER_STATUS_GRANTED);
            String statusDenied = (String) attributes.get(ATTR_TRIGGER_STATUS_DENIED);
            	    logger.debug("GRCSolutionsIssueLifecycleTriggerAction Attributes : statusField=" +statusField+ ", lcDueDateField="+lcDueDateField
            	    		+", statusRequests="+statusRequests+", requestDays="+requestDays+", dueDateField="+dueDateField
            	    		+", requestedDateField="+requestedDateField+", statusGranted="+statusGranted+", statusDenied="+statusDenied);
	        IEnumField enumField = (IEnumField) resource
	            .getField(statusField);
	        // When no status is set, getName throws here instead of reaching the null check, and
	        // the catch block turns that into false.
	        IEnumValue enumValue = (IEnumValue) enumField.getEnumValue();
	        String status = (String) enumValue.getName();
	        logger.debug("GRCSolutionsIssueLifecycleTriggerAction Status : " + status);
	        if (status == null) { // do nothing
	            return false;
	        }
	        IDateField lcDateField = (IDateField) resource
	            	.getField(lcDueDateField);
	            // Entries are split on commas without trimming, so each must match the status name
	            // exactly, spaces included. A request match returns at once, so the granted and
	            // denied checks never run for that status.
	            String[] requests = (String[])statusRequests.split(",");
	            for (int i=0; i<requests.length; i++) {
		            if (status.equals(requests[i])) {
		            	// Adds the day count to today's date, and Calendar rolls over month and
		            	// year ends. A count of 30 gives the date thirty days ahead, and a
		            	// negative count moves it back. A non-numeric value throws
		            	// NumberFormatException, which ends in the catch block.
		            	int days = Integer.parseInt(requestDays);
		            	Date today = new Date();
		            	Calendar cal = Calendar.getInstance();
		            	cal.setTime(today);
		            	cal.add(Calendar.DATE, days);
		            	Date dueDate = cal.getTime();
		            	lcDateField.setValue(dueDate);
		            	return true;
		            }
	            }
            // The requested date is copied into the due date before it is cleared; clearing it
            // first would copy null.
            if (status.equals(statusGranted)) {
            	IDateField dueDate = (IDateField) resource.getField(dueDateField);
            	IDateField requestedDate = (IDateField) resource.getField(requestedDateField);
            	dueDate.setValue(requestedDate.getValue());
            	requestedDate.setValue(null);
            	lcDateField.setValue(null);
            }
            // Denial keeps the current due date and only discards the request.
            if (status.equals(statusDenied)) {
            	IDateField requestedDate = (IDateField) resource.getField(requestedDateField);
            	requestedDate.setValue(null);
            	lcDateField.setValue(null);
            }
        	// A status that matches no configured value also reaches this line and returns true
        	// without changing any field.
        	return true;
        } catch(Exception e) {
			logger.error("GRCSolutionsIssueLifecycleTriggerAction Issue Lifecycle not defined correctly. Please specify correct fields." + e.toString());
			return false;
        }
    }

}
