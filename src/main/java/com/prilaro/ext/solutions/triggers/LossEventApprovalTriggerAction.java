/*
 * Moves a LossEvent through a one- or two-level approval once its approve/reject field has been
 * set. processResources keeps only LossEvent resources and re-resolves each one by its folder
 * path. It checks the event out, finds the Preference record through the event's parent entity,
 * lets updateResource rewrite the status, approve/reject and submit fields, and checks the event
 * back in. An event whose gross loss is below the Preference's second threshold is approved on the
 * first approval; any other event needs a second approval. Approved events are gathered in a list
 * and locked only after every check-in in the batch has finished. Rejections and second-level
 * hand-offs send emails through sendEmailNotification, which logs its failures and never rethrows
 * them.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.ext.solutions.common.AssociationUtil;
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
import com.prilaro.sdk.repository.SetId;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * 
 * LossEventApprovalTriggerAction handles the approve/reject step of a LossEvent: it sets the event status
 * based on the preference threshold, sends notifications and locks approved events.
 * 
 */
public class LossEventApprovalTriggerAction extends AbstractResourceTriggerAction{

	   private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
	/** {@value} */
	   private static final String ATTR_APPROVE_REJECT_FIELD = "approve.reject.field";
	/** {@value} */
	   private static final String ATTR_APPROVE_RESET_VALUE = "approval.reset.value";
	/** {@value} */
       private static final String ATTR_APPROVAL_APPROVE_VALUE = "approval.approve.value";
    /** {@value} */
       private static final String ATTR_APPROVAL_REJECT_VALUE = "approval.reject.value";
    /** {@value} */
	   private static final String ATTR_EVENT_STATUS_FIELD = "event.status.field";
    /** {@value} */
	   private static final String ATTR_EVENT_STATUS_APPROVED = "event.status.approved";
	   /**
	    * The two awaiting-approval labels mark the first and second approval levels:
	    * updateResource moves a large loss from the first level to the second, and approves it
	    * only from the second.
	    */
	   private static final String ATTR_EVENT_STATUS_AWAITING_APPROVAL1_VALUE = "event.status.awaiting-approval.1.value";
	   private static final String ATTR_EVENT_STATUS_AWAITING_APPROVAL2_VALUE = "event.status.awaiting-approval.2.value";
	   private static final String ATTR_EVENT_STATUS_OPEN = "event.status.open";
    /** {@value} */
	   private static final String ATTR_SUBMIT_FOR_APPROVAL_FIELD = "submit.for.approval.field";
    /** {@value} */
	   private static final String ATTR_SUBMIT_APPROVAL_VALUE = "submit.approval.value";
    /** {@value} */
	   private static final String ATTR_EVENT_GROSS_LOSS_FIELD = "loss.event.gross.loss.field";
    /** {@value} */
	   private static final String ATTR_PREFERENCE_THRESHOLD2_FIELD = "preference.threshold.2.field";
    /** {@value} */
	   private static final String REJECTION_EMAIL_SUBJECT_KEY = "rejection.email.subject";
    /** {@value} */
	   private static final String REJECTION_EMAIL_CONTENT_KEY = "rejection.email.content";
    /** {@value} */
	   private static final String APPROVERL1_REJECTION_EMAIL_CONTENT_KEY = "approverl1.rejection.email.content";
       /**
        * Keys of the action attributes that hold the subject and body text mailed to the second
        * approver when an event reaches the second level.
        */
       private static final String AWAITING_APPROVAL_EMAIL_SUBJECT_KEY = "awaiting.approval.email.subject";
       private static final String AWAITING_APPROVAL_EMAIL_CONTENT_KEY = "awaiting.approval.email.content";
    /** {@value} */
	   private static final String OBJECT_LE_KEEPER = "object.le.keeper";
	   private static final String OBJECT_LE_APPROVER = "object.le.approver";
	   private static final String OBJECT_LE_APPROVER2 = "object.le.approver2";
	
    
	// Cache these items once per object
	private final OpenpagesSession _session = getOpenpagesSession();
	/**
	 * Both services are set again at the start of each processResources call and are shared by
	 * every resource in that batch.
	 */
	private MetaDataService _ms;
	private RepositoryService _rs;
    
    public LossEventApprovalTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
        super(session, triggerAttributes);
    }

    /**
     * Inherited from the api. Main Driver method
     * @param resources List of Resource objects
     * @throws Exception 
     */
    @Override
    protected void processResources(List<Resource> resources) throws Exception {
        try{
            logger.debug(" === ENTERING ACTION: "+getClass().getName()+" ====");
			_ms = _session.getMetaDataService();
			_rs = _session.getRepositoryService();
			// The Preference lookup is scoped to the set named SOX.ProjectDefault, and the same
			// SetId is used for every resource in the batch.
			ResourceSet resourceSet = _rs.getSet("SOX.ProjectDefault");
			SetId setId = resourceSet.getSetId();
			
			// Holds the checked-out copies that updateResource approved; they are locked after the
			// loop, once every event in the batch has been checked in.
			List<Resource> lockResources = new ArrayList<Resource>();
			
			ContentType lossEventContentType = _ms.getContentType("LossEvent");
			
			for(Resource resource : resources) {
				// Resources of any other content type are skipped and left unchanged.
				if(!lossEventContentType.getContentTypeId().equals(resource.getContentTypeId()))
					continue;
				
				ResourceId folderId = resource.getParentFolderId();
				ResourceView folder = _rs.getLatestResourceView(folderId);
				// The event is looked up again by its full path, e.g. folder path /X/Y and name
				// LE-1 give /X/Y/LE-1.
				String fullPath = folder.getFullPath() + "/" + resource.getName();
				ResourceId resId = _rs.getResourceId(fullPath);

				if(resId != null) {
					Resource checkedOutRes = null;
					try {
						// The property changes that updateResource makes on this checked-out copy
						// are what the check-in below sends back.
						checkedOutRes = _rs.checkoutFile(resId);				
						
						// The Preference is found from the parent entity of the original resource,
						// not from the checked-out copy.
						Resource pref = AssociationUtil.getPreference(setId, 
													AssociationUtil.getParentEntity(resource, _session),
													_ms, _rs);
						
						if(pref != null) {
							updateResource(checkedOutRes, pref,  lockResources);  
							// The check-in uses an empty content stream because only properties
							// are changed here.
							_rs.checkinFile(checkedOutRes, new ByteArrayInputStream(new byte[0]));
						} else {
							// Without a Preference nothing is changed, and the finally block
							// cancels the checkout so the event is not left checked out.
							logger.debug("Could not find Preference record associated with resource Id: " + resource.getResourceId());
						}
					} finally {
						// we need to check if object is checked out before cancelling
						if(checkedOutRes != null && _rs.getResource(checkedOutRes.getResourceId()).getCheckedOut())
							_rs.cancelFileCheckout(checkedOutRes.getResourceId());
					}
				} else {
					// A null id means the recomputed path did not resolve; the event is reported
					// through throwException with the unknown-error key rather than skipped
					// silently.
					logger.error("Could not find resource with Id: " + resId  +
								" with calculated full path " + fullPath);
					throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(),
							new IllegalAccessError(), _session);
				}				
			}
			
			if(lockResources.size() > 0) {
			    for(Resource resource : lockResources) {
			        // Each approved event is locked with the type list
			        // LossEvent,LossImpact,LossRecovery.
			        TriggerUtility.lockObject(_rs, _ms, resource, "LossEvent,LossImpact,LossRecovery");
			    }
			}
			
        }
        catch(Exception e) {
            logger.error("Error while in "+getClass().getName()+" : " + e.getMessage(), e);
            // Rethrown after logging; an exception raised inside the loop also means later
            // resources are not processed and no collected event is locked.
            throw e;
        } 
        finally {
            logger.debug(" === EXITING ACTION: "+getClass().getName()+" ====");
        }
    }

    /**
     * Chooses the new status from the approve/reject value, the current status and the gross loss
     * compared with the Preference's second threshold, then writes the fields on resource in place
     * and appends approved events to lockResources.
     */
    private void updateResource(Resource resource, Resource pref, List<Resource> lockResources) throws Exception {
    	
    	logger.debug(" ENTERING updateResource: ");
    	if(resource != null && pref != null) {
			Property grossLossProp = getPropertyByPathAttribute(ATTR_EVENT_GROSS_LOSS_FIELD, resource);
			Property lossThreshold2 = getPropertyByPathAttribute(ATTR_PREFERENCE_THRESHOLD2_FIELD, pref);
			
			// Both amounts stay 0 when a field is not currency or has no base amount. An empty
			// gross loss against a threshold of 10000 is therefore below it and approves at once,
			// while with both at 0 the test 0 < 0 is false and a second level is required.
			double grossLoss = 0;
			double threshold2 = 0;
			Object baseAmountValue = null;
			Property baseAmountProperty = null;
			
			// data type 5 is currency
			if(grossLossProp.getPropertyType().getDataType() == 5) {
				// Base amounts are compared, not the amounts as entered.
				baseAmountProperty = ((CurrencyProperty)grossLossProp).getBaseAmountProperty();
				baseAmountValue = baseAmountProperty.getValue();
				if(baseAmountValue != null) {
					grossLoss = (Double)baseAmountValue; 
				}
			}

			if(lossThreshold2.getPropertyType().getDataType() == 5) {
				baseAmountProperty = ((CurrencyProperty)lossThreshold2).getBaseAmountProperty();
				baseAmountValue = baseAmountProperty.getValue();
				if(baseAmountValue != null) {
					threshold2 = (Double)baseAmountValue;
				}
			}

			// Status labels from the action attributes are turned into enum ids of this status
			// field further down, so the configured labels must match that field's enum.
			Property eventStatus = getPropertyByPathAttribute(ATTR_EVENT_STATUS_FIELD, resource);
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
		    
		    
		    // When the approve/reject field is not an enum, nothing is changed at all, not even
		    // the submit field.
		    if(appRejEnumType != null) {
		    	Integer approveVal = ObjectPropertyUtil.findEnumValue(approveValue, appRejEnumType);
		    	Integer rejectVal = ObjectPropertyUtil.findEnumValue(rejectValue, appRejEnumType);
                // Looked up before the branches because both the approve and the reject path
                // compare the current status with it.
                Integer appStatusAA2 = ObjectPropertyUtil.findEnumValue(statusAwaitingApproval2, statusEnumType);

		    	if(approveReject.getValue() instanceof Integer) {
		    		Integer eveStatus = null;
			    	if(approveVal.equals(approveReject.getValue())) {
			    		// Example: a gross loss of 4000 against a threshold of 10000 is approved
			    		// and queued for locking at once, while 25000 falls through to the level
			    		// checks below.
			    		if(grossLoss < threshold2) {
			    			eveStatus = ObjectPropertyUtil.findEnumValue(statusApproved, statusEnumType);
			    			lockResources.add(resource);
			    		} 
			    		else {
			    			Integer appStatusAA1 = ObjectPropertyUtil.findEnumValue(statusAwaitingApproval1, statusEnumType);
			    			// First approval of a large loss: the status moves from the first
			    			// awaiting level to the second, and the approve/reject field is reset
			    			// so the second approver can choose again.
			    			if(eventStatus.getValue() != null && ((Integer)eventStatus.getValue()).equals(appStatusAA1)) {
			    				eveStatus = appStatusAA2;
			                    String approveRejectValue = (String) getActionAttribute(ATTR_APPROVE_RESET_VALUE);
			                    // When the reset value fails isGood, the approve/reject field is
			                    // cleared to null instead.
			                    if(isGood(approveRejectValue)) {
			                        Integer approveRejectVal = ObjectPropertyUtil.findEnumValue(approveRejectValue, appRejEnumType);
			                        approveReject.setValue(approveRejectVal);
			                    }
			                    else {
			                        approveReject.setValue(null);
			                    }
			                    
			                    sendEmailNotification(getGoodActionAttribute(OBJECT_LE_APPROVER2), resource, 
		                              AWAITING_APPROVAL_EMAIL_SUBJECT_KEY, AWAITING_APPROVAL_EMAIL_CONTENT_KEY);                    					
							} else if(eventStatus.getValue() != null && ((Integer)eventStatus.getValue()).equals(appStatusAA2)) {
				    			eveStatus = ObjectPropertyUtil.findEnumValue(statusApproved, statusEnumType);
				    			lockResources.add(resource);
			    			} else {
			    				// Any other current status is reported as an error; the log shows
			    				// the enum label, the raw value, or '' when the status is empty.
			    				String statusVal = "''";
			    				if(eventStatus.getValue() instanceof Integer) {
			    					statusVal = ObjectPropertyUtil.findEnumValNameByValue((Integer)eventStatus.getValue(), statusEnumType);
			    				} else if(eventStatus.getValue() != null) {
			    					statusVal = eventStatus.getValue().toString();
			    				}
					    		logger.error("Incorrect Event Status value found.: " + statusVal);
			    				throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(),
			    							   new IllegalAccessError(), _session);
			    			}
			    		}
			    		
			    	} 
			    	else if(rejectVal.equals(approveReject.getValue())) {
		    			// A rejection at either level returns the event to the open status and
		    			// mails the keeper. eventStatus still holds the old value here, because it
		    			// is only set after the branches, so the first approver is also mailed
		    			// when the event was at the second level.
		    			eveStatus = ObjectPropertyUtil.findEnumValue(statusOpen, statusEnumType);
		                sendEmailNotification(getGoodActionAttribute(OBJECT_LE_KEEPER), resource, 
		                        REJECTION_EMAIL_SUBJECT_KEY, REJECTION_EMAIL_CONTENT_KEY);
		                if(eventStatus.getValue() != null && ((Integer)eventStatus.getValue()).equals(appStatusAA2)) {
			                sendEmailNotification(getGoodActionAttribute(OBJECT_LE_APPROVER), resource, 
			                        REJECTION_EMAIL_SUBJECT_KEY, APPROVERL1_REJECTION_EMAIL_CONTENT_KEY);		                    
		                }
		    			
			    	} else {
			    		// The approve/reject value is an Integer that matches neither the approve
			    		// nor the reject label.
			    		logger.error("Incorrect Approve/Reject value.: " + 
			    					ObjectPropertyUtil.findEnumValNameByValue((Integer)approveReject.getValue(), appRejEnumType));
			    		throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(),
			    				new IllegalAccessError(), _session);
			    	}
			    	
                    // Reached on both the approve and the reject path: the submit field is set to
                    // the configured submit value, and the status is written only when a branch
                    // chose one.
                    Integer subApprove = ObjectPropertyUtil.findEnumValue(submitForApprovalValue, submitAppEnumType);
                    submitForApproval.setValue(subApprove);
			    	if(eveStatus != null)
                        eventStatus.setValue(eveStatus);
		    	}
		    	else {
		    		// Reached when the approve/reject value is not an Integer, including when it
		    		// is null.
		    		String aRVal = "''";
		    		if(approveReject.getValue() != null) 
		    			aRVal = approveReject.getValue().toString();
		    		logger.error("Incorrect Approve/Reject value found.: " + aRVal);
		    		throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(),
		    				new IllegalAccessError(), _session);
		    	}
		    }
    	}
    	logger.debug(" === EXITING updateResource: ");
    }
    
    /**
     * userField is the action-attribute value naming the actor field whose users are mailed. An
     * unusable userField or a null resource sends nothing, and any exception is logged by message
     * only, so a failed email never stops the status update.
     */
    private void sendEmailNotification(String userField, Resource resource, String subjectKey, String contentKey) {

        try {
            if(isGood(userField) && resource != null) {                     
                NotificationUtil notificationUtil = new NotificationUtil(_session);
                Map<String, ArrayList<Map<String, Resource>>> actorContent = notificationUtil.createActorContent(resource, userField, "LossEvent");
                // The subject and body texts are read from the action attributes named by the
                // keys, not taken from the keys themselves.
                ArrayList<EmailProperty> emailProps = notificationUtil.createEmailPropsForEmail(actorContent, 
                        getGoodActionAttribute(contentKey), getGoodActionAttribute(subjectKey));
                
                notificationUtil.sendEmails(emailProps);                    
            }
        }
        catch(Exception e) {
            logger.error("Error sending an email notification: " + e.getMessage());
        }
    }
}
