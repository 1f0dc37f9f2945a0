/*
 * Locks each triggered LossEvent resource, together with its LossImpact and LossRecovery records,
 * once its parent-folder path plus name resolves to a repository id; resources of other content
 * types are passed over. A resource whose path does not resolve is logged and reported through
 * throwException. Alongside this, updateResource runs an approval state machine: it reads the
 * approve/reject choice, compares the base gross loss with a second threshold from a preference
 * resource, and from those picks the next event status, the emails to send and the resources to
 * add to a lock list. sendEmailNotification builds and sends those emails through
 * NotificationUtil.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.ext.solutions.common.EmailProperty;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.NotificationUtil;
import com.prilaro.ext.solutions.common.TriggerUtility;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.repository.ResourceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 *  This Action locks the triggered LossEvent resources. Each LossEvent whose full path can be resolved in the
 *  repository is passed to TriggerUtility.lockObject, which handles the details of locking the LossEvent
 *  together with its LossImpact and LossRecovery records.
 * 
 * Trigger Action Attributes read by the approval logic:
 * 	approve.reject.field, approval.approve.value, approval.reject.value, approval.reset.value,
 * 	event.status.field, event.status.approved, event.status.awaiting-approval.1.value,
 * 	event.status.awaiting-approval.2.value, event.status.open, submit.for.approval.field,
 * 	submit.approval.value, loss.event.gross.loss.field, preference.threshold.2.field,
 * 	object.le.keeper, object.le.approver, object.le.approver2
 */

public class LossEventApprovalLifecycleTriggerAction extends AbstractResourceTriggerAction {

    /**
     * Shared by every instance; it logs under the "triggers" logger name.
     */
    private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
    private static final String ATTR_APPROVE_REJECT_FIELD = "approve.reject.field";
    private static final String ATTR_APPROVE_RESET_VALUE = "approval.reset.value";
    private static final String ATTR_APPROVAL_APPROVE_VALUE = "approval.approve.value";
    private static final String ATTR_APPROVAL_REJECT_VALUE = "approval.reject.value";
    private static final String ATTR_EVENT_STATUS_FIELD = "event.status.field";
    private static final String ATTR_EVENT_STATUS_APPROVED = "event.status.approved";
    private static final String ATTR_EVENT_STATUS_AWAITING_APPROVAL1_VALUE = "event.status.awaiting-approval.1.value";
    private static final String ATTR_EVENT_STATUS_AWAITING_APPROVAL2_VALUE = "event.status.awaiting-approval.2.value";
    private static final String ATTR_EVENT_STATUS_OPEN = "event.status.open";
    private static final String ATTR_SUBMIT_FOR_APPROVAL_FIELD = "submit.for.approval.field";
    private static final String ATTR_SUBMIT_APPROVAL_VALUE = "submit.approval.value";
    private static final String ATTR_EVENT_GROSS_LOSS_FIELD = "loss.event.gross.loss.field";
    private static final String ATTR_PREFERENCE_THRESHOLD2_FIELD = "preference.threshold.2.field";
    private static final String REJECTION_EMAIL_SUBJECT_KEY = "rejection.email.subject";
    private static final String REJECTION_EMAIL_CONTENT_KEY = "rejection.email.content";
    private static final String APPROVERL1_REJECTION_EMAIL_CONTENT_KEY = "approverl1.rejection.email.content";
    private static final String AWAITING_APPROVAL_EMAIL_SUBJECT_KEY = "awaiting.approval.email.subject";
    private static final String AWAITING_APPROVAL_EMAIL_CONTENT_KEY = "awaiting.approval.email.content";
    private static final String OBJECT_LE_KEEPER = "object.le.keeper";
    private static final String OBJECT_LE_APPROVER = "object.le.approver";
    private static final String OBJECT_LE_APPROVER2 = "object.le.approver2";
    
    /**
     * Field initializers run after the super constructor call, so this reads the session only once
     * the base class has been built with the session passed in.
     */
    private final OpenpagesSession _session = getOpenpagesSession();
    /**
     * Both services are re-read from the session at the start of each processResources call.
     */
    private MetaDataService _ms;
    private RepositoryService _rs;
    
    public LossEventApprovalLifecycleTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
        super(session, triggerAttributes);
    }

    /**
     * Works in two passes: the first checks each LossEvent and collects it, and the second locks
     * the collected ones, so no lock is attempted until the whole batch has been checked.
     */
    protected void processResources(List<Resource> resources) throws Exception {

    	try {
            logger.error(" === ENTERING ACTION: "+ getClass().getName() +" ====" );
		_ms = _session.getMetaDataService();
		_rs = _session.getRepositoryService();
		
		ResourceSet resourceSet = _rs.getSet("SOX.ProjectDefault");
		resourceSet.getSetId();

		List<Resource> lockResources = new ArrayList<Resource>();
		
		// Iterate through all parent resources 
		ContentType lossEventContentType = _ms.getContentType("LossEvent");
		for (Resource resource : resources) {
			// Matches on content type id, so a resource of any other type is skipped without a log
			// entry.
			if(lossEventContentType.getContentTypeId().equals(resource.getContentTypeId())){
				ResourceId folderId = resource.getParentFolderId();
				ResourceView folder = _rs.getLatestResourceView(folderId);
				// For example, a folder path of "/Root/Events" and a resource name of "LE-1" give
				// "/Root/Events/LE-1".
				String fullPath = folder.getFullPath() + "/" + resource.getName();
				ResourceId resId = _rs.getResourceId(fullPath);
				
				// A null id means the computed path does not resolve, so the resource is not added
				// to the lock list.
				if(resId != null) {
					lockResources.add(resource);
				}else {
					logger.error("Could not find resource with Id: " + resId + " with calculated full path " + fullPath);
					throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(), new IllegalAccessError(), _session);
				}
				
			}
		}
		
		if(lockResources.size() > 0) {
			for(Resource resource: lockResources) {
				// The third argument is one comma-separated string naming the parent type and its
				// two child types to be locked together.
				TriggerUtility.lockObject(_rs, _ms, resource, "LossEvent,LossImpact,LossRecovery");
			}
		}
		
    	}catch(Exception e){
            // The exception is logged with its stack trace and then rethrown unchanged, so the
            // caller still sees the failure; the finally block logs the exit on both the success
            // and the error path.
            logger.error("Error while in " + getClass().getName() + " : " + e.getMessage(), e);
            throw e;
        }
        finally{
            logger.debug(" === EXITING ACTION: "+ getClass().getName() +" ====" );
        }
		
    }
    
    /**
     * Does nothing unless both the event and the preference resource are non-null. Resources that
     * reach a final approved status are appended to the caller's lockResources list, which this
     * method fills but does not lock.
     */
    private void updateResource(Resource resource, Resource pref, List<Resource> lockResources) throws Exception {
	logger.debug(" ENTERING updateResource: ");
	
	if (resource != null && pref != null) {
		
	    Property  grossLossProp = getPropertyByPathAttribute(ATTR_EVENT_GROSS_LOSS_FIELD, resource);
	    Property  lossThreshold2 = getPropertyByPathAttribute(ATTR_PREFERENCE_THRESHOLD2_FIELD, pref);
	    
                // Get the base amount for grossLoss and lossThreshold2 for the sake of comparison
                double grossLoss=0.0;
                double threshold2=0.0;
                // data type 5 is a currency field
                if (grossLossProp.getPropertyType().getDataType() == 5) 
                { 
                    CurrencyProperty cprop = (CurrencyProperty) grossLossProp; 
                    Property baseAmountProperty = cprop.getBaseAmountProperty(); 
                    Object baseAmountValue = baseAmountProperty.getValue(); 
		    if (baseAmountValue != null) {
			grossLoss =(Double) baseAmountValue;
                	}
		}
		if (lossThreshold2.getPropertyType().getDataType() == 5) 
        	{ 
            		CurrencyProperty cprop = (CurrencyProperty) lossThreshold2; 
            		Property baseAmountProperty = cprop.getBaseAmountProperty(); 
            		Object baseAmountValue = baseAmountProperty.getValue(); 
			if (baseAmountValue != null) {
				threshold2 = (Double)baseAmountValue;
        		}
		}

	
	    //Get values of the different fields
	    Property eventStatus = getPropertyByPathAttribute(ATTR_EVENT_STATUS_FIELD, resource);
	    // The enum types turn configured display labels into the integer values stored on the
	    // properties, through ObjectPropertyUtil.findEnumValue.
	    EnumType statusEnumType = eventStatus.getPropertyType().getEnumType();
	    String statusOpen = getGoodActionAttribute(ATTR_EVENT_STATUS_OPEN);
	    String statusAwaitingApproval1 = getGoodActionAttribute(ATTR_EVENT_STATUS_AWAITING_APPROVAL1_VALUE);
	    String statusAwaitingApproval2 = getGoodActionAttribute(ATTR_EVENT_STATUS_AWAITING_APPROVAL2_VALUE);
	    String statusApproved = getGoodActionAttribute(ATTR_EVENT_STATUS_APPROVED);
		
	    Property submitForApproval = getPropertyByPathAttribute(ATTR_SUBMIT_FOR_APPROVAL_FIELD, resource);
	    EnumType submitAppEnumType = submitForApproval.getPropertyType().getEnumType();
	    String submitForApprovalValue = getGoodActionAttribute(ATTR_SUBMIT_APPROVAL_VALUE);
	    
	    
	    Property approveReject = getPropertyByPathAttribute(ATTR_APPROVE_REJECT_FIELD, resource);
	    EnumType appRejEnumType = approveReject.getPropertyType().getEnumType();
	    String approveValue = getGoodActionAttribute(ATTR_APPROVAL_APPROVE_VALUE);
	    String rejectValue = getGoodActionAttribute(ATTR_APPROVAL_REJECT_VALUE);
	    
	    // When the approve/reject property has no enum type, none of the fields are changed.
	    if (appRejEnumType != null) {
		//Convert the configured strings to enum values
		Integer approveVal = ObjectPropertyUtil.findEnumValue(approveValue, appRejEnumType);
		Integer rejectVal = ObjectPropertyUtil.findEnumValue(rejectValue, appRejEnumType);
		Integer appStatusAA2 = ObjectPropertyUtil.findEnumValue(statusAwaitingApproval2, statusEnumType);
			
		// A null or non-Integer approve/reject value falls through to the error branch at the end
		// of this block.
		if(approveReject.getValue() instanceof Integer) {
			//Determine the new event status from the approve/reject value
			Integer eveStatus = null;
			if(approveVal.equals(approveReject.getValue())) {
				// The comparison is strict: a gross loss of 5000 against a threshold of 5000 is
				// not below it, so it goes through the second approval stage.
				if(grossLoss < threshold2) {
					// approved and grossLoss < threshold2: the event is approved directly
					eveStatus = ObjectPropertyUtil.findEnumValue(statusApproved, statusEnumType);
					lockResources.add(resource);
				}else {
					Integer appStatusAA1 = ObjectPropertyUtil.findEnumValue(statusAwaitingApproval1, statusEnumType);
					// The current status decides the stage: awaiting approval 1 moves on to stage
					// 2, and awaiting approval 2 becomes approved.
					if(eventStatus.getValue() != null && ((Integer)eventStatus.getValue()).equals(appStatusAA1)) {
						// awaiting approval 1 and approved: move to awaiting approval 2 and send email
						eveStatus = appStatusAA2;
						//reset the approve/reject field
						String approveRejectValue = (String) getActionAttribute(ATTR_APPROVE_RESET_VALUE);
						if(isGood(approveRejectValue)) {
							Integer approveRejectVal = ObjectPropertyUtil.findEnumValue(approveRejectValue, appRejEnumType);
							approveReject.setValue(approveRejectVal);
						}else {
							approveReject.setValue(null);
						}
						//send email notification to approver2
						sendEmailNotification(getGoodActionAttribute(OBJECT_LE_APPROVER2), resource,
							AWAITING_APPROVAL_EMAIL_SUBJECT_KEY, AWAITING_APPROVAL_EMAIL_CONTENT_KEY);
						
					}else if (eventStatus.getValue() != null && ((Integer)eventStatus.getValue()).equals(appStatusAA2)) {
						// awaiting approval 2 and approved: approved status
						eveStatus = ObjectPropertyUtil.findEnumValue(statusApproved, statusEnumType);
						lockResources.add(resource);
					}else {
						//unexpected event status
						String statusVal = "''";
						if(eventStatus.getValue() instanceof Integer) {
							statusVal = ObjectPropertyUtil.findEnumValNameByValue((Integer)eventStatus.getValue(), statusEnumType);
						}else if (eventStatus.getValue() != null){
							statusVal = eventStatus.getValue().toString();
						}
						logger.error("Incorrect Event Status value found.: " + statusVal);
						throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(), new IllegalAccessError(), _session);
					}
				}
			}else if (rejectVal.equals(approveReject.getValue())) {
				// rejected: open status and set submit value back
				eveStatus = ObjectPropertyUtil.findEnumValue(statusOpen, statusEnumType);
				// notify the keeper of the rejection
				sendEmailNotification(getGoodActionAttribute(OBJECT_LE_KEEPER), resource,
					REJECTION_EMAIL_SUBJECT_KEY, REJECTION_EMAIL_CONTENT_KEY);
				// eventStatus still holds the status from before this call, because the new status
				// is written only at the end of the method.
				if(eventStatus.getValue() != null && ((Integer)eventStatus.getValue()).equals(appStatusAA2)) {
					// rejected while awaiting approval 2: also notify approver 1
					sendEmailNotification(getGoodActionAttribute(OBJECT_LE_APPROVER), resource,
							REJECTION_EMAIL_SUBJECT_KEY, APPROVERL1_REJECTION_EMAIL_CONTENT_KEY);
				}
			}else {
				//unknown value found for approval
				logger.error("Incorrect Approve/Reject value.: " + ObjectPropertyUtil.findEnumValNameByValue((Integer)approveReject.getValue(), appRejEnumType));
				throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(), new IllegalAccessError(), _session);
			}
			// Runs after whichever branch was taken, so the submit-for-approval field is set to
			// the configured value in both the approve and the reject case.
			Integer subApprove = ObjectPropertyUtil.findEnumValue(submitForApprovalValue, submitAppEnumType);
			submitForApproval.setValue(subApprove);
			// Writing the status last keeps all the checks above comparing against the event's
			// previous status.
			if(eveStatus != null) {//sanity check
				eventStatus.setValue(eveStatus);
			}
			
		}else {
			// Shows the raw value, or an empty quoted string for null, because a non-Integer value
			// cannot be mapped back to an enum label.
			String aRVal = "''";
			if(approveReject.getValue() != null) {
				aRVal = approveReject.getValue().toString();
			}
			logger.error("Incorrect Approve/Reject value found.: " + aRVal);
			throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(), new IllegalAccessError(), _session);
		}
	    }
	}
	
	logger.debug(" === EXITING updateResource: ");
    }
    
    /**
     * userField is the value of an action attribute that names the actor field to read from the
     * LossEvent; the subject and content keys are looked up as action attributes to get the mail
     * text.
     */
    private void sendEmailNotification(String userField, Resource resource, 
					String subjectKey, String contentKey) {
	try {
		// A missing actor attribute or a null resource sends no email and logs nothing.
		if(isGood(userField) && resource != null) {
			NotificationUtil notificationUtil = new NotificationUtil(_session);
			Map<String, ArrayList<Map<String, Resource>>> actorContent = notificationUtil.createActorContent(resource, userField, "LossEvent");
			ArrayList<EmailProperty> emailProps = notificationUtil.createEmailPropsForEmail(actorContent, getGoodActionAttribute(contentKey), 
									getGoodActionAttribute(subjectKey));
			notificationUtil.sendEmails(emailProps);
		}
	}catch(Exception e) {
		// Errors are caught and logged by message only, so a failed email never stops the status
		// change made by the caller.
		logger.error("Error sending an email notification: " + e.getMessage());
	}
	
    }
    
}
