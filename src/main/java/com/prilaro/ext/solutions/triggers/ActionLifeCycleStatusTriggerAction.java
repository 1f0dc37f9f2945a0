/*
 * Drives a status life cycle on a resource from trigger attributes. Numbered conditions, each a
 * comma list of bundle.field=value checks, are matched against the resource, and the first match
 * writes the field updates listed under the same number, optionally copying a parent issue's
 * owner. Emails then go out when condition 1 or 3 matched or the assignee field changed: at once
 * on update, or queued in a context attribute on the pre-create call and sent by the post-create
 * call for the returned object. The condition list, the map and the services are instance fields
 * filled at the start of a run and read by the helpers.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.ext.solutions.common.AssociationUtil;
import com.prilaro.ext.solutions.common.EmailProperty;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.NotificationUtil;
import com.prilaro.ext.solutions.common.TriggerResourceUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.TriggerContext;
import com.prilaro.sdk.trigger.object.TriggerConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class ActionLifeCycleStatusTriggerAction extends AbstractResourceTriggerAction {
	private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
	
	/**
	 * Matched by substring against the operation name, so the listed names must stay joined in
	 * this one string.
	 */
	private static final String SUPPORTED_OPERATIONS
	  = "update.object,create.object";
		
	/**
	 * The condition number is appended, giving condition.status.field.1, condition.status.field.2
	 * and so on.
	 */
	private static final String CONDITION_STATUS = "condition.status.field.";

	/**
	 * Numbered like the condition prefix; update.field.N holds the field updates applied when
	 * condition N is the first to match.
	 */
	private static final String STATUS_UPDATE = "update.field.";
	
	/**
	 * Compared case-insensitively with each configured update value; a match is replaced with the
	 * parent issue owner instead of being written literally.
	 */
	private static final String PARENT_ISSUE_OWNER = "Parent Issue Owner";
	

	private static final String ATTR_ISSUE_OWNER_FIELD = "issue.owner.field";
	
	private static final String ATTR_ACTION_ASSIGNEE_FIELD = "action.assignee.field";

	private static final String ATTR_ISSUE_OWNER_APPROVAL_FIELD = "issue.owner.approval.field";

	/**
	 * Content type passed to AssociationUtil.getParentObjects when the context holds no primary
	 * parent.
	 */
	private static final String ATTR_ISSUE_CONTENT_TYPE = "SOXIssue";
	
	
	/**
	 * These six constants are action attribute names, not message keys; the attributes' values
	 * supply the keys when an email is built.
	 */
	private static final String ASSIGN_ACTIONITEM_EMAIL_SUBJECT_KEY = "assign.actionitem.email.subject.key";
	private static final String ASSIGN_ACTIONITEM_EMAIL_CONTENT_KEY = "assign.actionitem.email.content.key";
	private static final String AWAITING_APPROVAL_EMAIL_SUBJECT_KEY = "awaiting.approval.email.subject.key";
	private static final String AWAITING_APPROVAL_EMAIL_CONTENT_KEY = "awaiting.approval.email.content.key";
	private static final String REJECT_APPROVAL_EMAIL_SUBJECT_KEY = "reject.approval.email.subject.key";
	private static final String REJECT_APPROVAL_EMAIL_CONTENT_KEY = "reject.approval.email.content.key";

	/**
	 * Context attribute that carries the queued emails from the pre-create call to the post-create
	 * call.
	 */
	private static final String ATTR_POSTCREATEEMAIL = "postCreateEmail";
    /**
     * Filled by populateConditionValueMap; the key is the full condition text and the value is its
     * update list.
     */
    Map<String,String> conditionStatusUpdateValueMap = null;
    /**
     * Keeps configured order, which decides which condition wins in checkConditions.
     */
    List<String> conditions = null;
    
    /**
     * Set at the start of each run, before any helper that uses them is called.
     */
    OpenpagesSession _session = null;
    MetaDataService _ms = null;
    RepositoryService _rs = null;
    
	public ActionLifeCycleStatusTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);

	}

	@Override
	protected void processResources(List<Resource> resources) throws Exception {
		TriggerContext triggerContext = getContext();
		String thisOperation = triggerContext.getOperation();
		// For any operation not found in the list the method does nothing.
		if (SUPPORTED_OPERATIONS.contains(thisOperation)) {

			logger.debug("Entered  ActionLifeCycleStatusTriggerAction");
			Resource srcResource = null;
			boolean preCreateOperation = false;
			ArrayList<EmailProperty> emailProps = new  ArrayList<EmailProperty>();
			try {
				_session = getOpenpagesSession();
				_ms = _session.getMetaDataService();
				_rs = _session.getRepositoryService();
				// A create trigger is handled twice: before creation no returned object exists, so
				// emails are queued; afterwards the returned object is the new resource and only
				// the queued emails are sent.
				if (thisOperation.equals("create.object"))
				{
				    // After create operation. The post create operation email is sent here. 
					if(triggerContext.getReturnedObject() != null)
					{
					   logger.debug("ActionLifeCycleStatusTriggerAction; start post create email handling");
					   Object emailAttrs = triggerContext.getContextAttribute(ATTR_POSTCREATEEMAIL);
					   if(emailAttrs instanceof ArrayList)
					   {
						  // The list was stored by the pre-create call; each entry still holds
						  // attribute names, which sendEmailNotification resolves.
						  emailProps = (ArrayList<EmailProperty>)emailAttrs;
						  for (EmailProperty emailProp:emailProps) {
							  sendEmailNotification(emailProp.getToAddress(),(Resource)triggerContext.getReturnedObject(),emailProp.getSubjectKey(),emailProp.getEmailContentKey());
						  }
					   }
					   logger.debug("ActionLifeCycleStatusTriggerAction; end post create email handling");
					   return;
					}
					else
						preCreateOperation = true; // true indicates pre-create operation and so update operation should take place
				}
				
				// Only the first resource in the list is evaluated.
				srcResource = resources.get(0);
				logger.debug("Entered  populateConditionValueMap");
				// Must run before checkConditions and updateFields, which read the list and map it
				// rebuilds.
				populateConditionValueMap();
				logger.debug("Exit  populateConditionValueMap" +conditionStatusUpdateValueMap);
				String validCondition = checkConditions(srcResource);
				logger.debug("Exit  checkConditions:validCondition:" +validCondition);
				if (validCondition != null) {
						updateFields(srcResource, validCondition);	
						// The matched condition text is compared with the text of condition 1 and
						// then condition 3 to pick the email.
						if ( validCondition.equals(getGoodActionAttribute(CONDITION_STATUS+"1")))
						{
							// send email to owner
							String owner = getToAddress(srcResource,ATTR_ISSUE_OWNER_APPROVAL_FIELD); 						
							if(preCreateOperation)
							{
								EmailProperty ownerApprovalEmail = new EmailProperty();
								ownerApprovalEmail.setToAddress(owner);
								ownerApprovalEmail.setEmailContentKey(AWAITING_APPROVAL_EMAIL_CONTENT_KEY);
								ownerApprovalEmail.setSubjectKey(AWAITING_APPROVAL_EMAIL_SUBJECT_KEY);
								emailProps.add(ownerApprovalEmail);
							}
							else
								sendEmailNotification(owner,srcResource,AWAITING_APPROVAL_EMAIL_SUBJECT_KEY,AWAITING_APPROVAL_EMAIL_CONTENT_KEY);
						}
						else if ( validCondition.equals(getGoodActionAttribute(CONDITION_STATUS+"3")))
						{
							// send email to action assignee
							String owner = getToAddress(srcResource, ATTR_ACTION_ASSIGNEE_FIELD);							
							if(preCreateOperation)
							{
								EmailProperty rejectApprovalEmail = new EmailProperty();
								rejectApprovalEmail.setToAddress(owner);
								rejectApprovalEmail.setEmailContentKey(REJECT_APPROVAL_EMAIL_CONTENT_KEY);
								rejectApprovalEmail.setSubjectKey(REJECT_APPROVAL_EMAIL_SUBJECT_KEY);
								emailProps.add(rejectApprovalEmail);
							}
							else
								sendEmailNotification(owner,srcResource,REJECT_APPROVAL_EMAIL_SUBJECT_KEY,REJECT_APPROVAL_EMAIL_CONTENT_KEY);	
							
						}
				}
				
				// Runs whether or not a condition matched, so an assignee change can add a second
				// email in the same run.
				List<String> modifiedFields = ObjectPropertyUtil.getModifiedFields(srcResource);
				if (modifiedFields.contains(getGoodActionAttribute(ATTR_ACTION_ASSIGNEE_FIELD)))
				{
					// send email assign action
					String owner = getToAddress(srcResource,ATTR_ACTION_ASSIGNEE_FIELD); 						
					if(preCreateOperation)
					{
						EmailProperty assignActionItemEmail = new EmailProperty();
						assignActionItemEmail.setToAddress(owner);
						assignActionItemEmail.setEmailContentKey(ASSIGN_ACTIONITEM_EMAIL_CONTENT_KEY);
						assignActionItemEmail.setSubjectKey(ASSIGN_ACTIONITEM_EMAIL_SUBJECT_KEY);
						emailProps.add(assignActionItemEmail);
					}
					else
						sendEmailNotification(owner,srcResource,ASSIGN_ACTIONITEM_EMAIL_SUBJECT_KEY,ASSIGN_ACTIONITEM_EMAIL_CONTENT_KEY);
					
				}
	
			} catch (Exception e) {
					// Errors are only logged, so the operation goes on, and emails queued before
					// the failure are still stored below.
					logger.error("Exception occured " + e, e);
	
			} 
			if(preCreateOperation && !emailProps.isEmpty())
				triggerContext.addContextAttribute(ATTR_POSTCREATEEMAIL, emailProps);// setting email property with context to send email on post create operation
			logger.debug("End  ActionLifeCycleStatusTriggerAction");
			return;
		}
	}
	
	 /**
	  * Reads conditions from number 1 upward and stops at the first number whose condition
	  * attribute isGood rejects; with 1 and 2 set and 3 absent, two entries load. A repeated
	  * condition text appears twice in the list, but the map keeps the later update value for
	  * both.
	  */
	 private void populateConditionValueMap() throws Exception{
	    	try
	    	{
		    	conditionStatusUpdateValueMap = new HashMap<String, String>();
		    	conditions = new ArrayList<String>();
		    	String conditionsAttr = null;
		    	String statusUpdateFieldValAttr = null;
		    	String conditionsAttrVal = null;
		    	String statusUpdateFieldVal = null;
		    	int incValue  = 1;
		    	boolean endOfUpdate = false;
		    	while (!endOfUpdate){
		    		conditionsAttr = CONDITION_STATUS+incValue;
		    		statusUpdateFieldValAttr = STATUS_UPDATE+incValue;
		    		if (isGood((String)getActionAttribute(conditionsAttr))){
		    			conditionsAttrVal = getGoodActionAttribute(conditionsAttr);
		    			statusUpdateFieldVal = getGoodActionAttribute(statusUpdateFieldValAttr);
			        	conditions.add(conditionsAttrVal);
			    		conditionStatusUpdateValueMap.put(conditionsAttrVal,statusUpdateFieldVal);
			    		logger.debug("putting map key:'"+conditionsAttrVal+"' value:'"+statusUpdateFieldVal+ "'");
		    		} else 
		    			endOfUpdate = true;
		    		incValue++;
		    	}
	    	} catch (Exception e){
	    		logger.error("Exception occured " + e);
	    		List<Object> args = new ArrayList<Object>();
	    	    // The exception text is passed to throwException as the message key, with no
	    	    // cause.
	    	    throwException(e.toString(), args, null, _session);
	    	}
	    }
	 
	 /**
	  * Checks field condition and returns true if it passes.
	  * 
	  * @param srcResource
	  * @param fieldCheck
	  * @return
	  * @throws Exception
	  */
	    private boolean checkFieldCondition(Resource srcResource, String fieldCheck) throws Exception{
	        	// A check must have the form bundle.field=value; without '=' or '.' the array
	        	// index throws.
	        	String[] fieldNameValues = fieldCheck.split("\\=");
	        	String fieldName = fieldNameValues[0];
	        	String fieldValue = fieldNameValues[1];
	        	String[] fieldNameValue = fieldName.split("\\.");
	        	String bundle = fieldNameValue[0];
	        	String field = fieldNameValue[1];
	        	logger.debug("********"+fieldNameValue[0]+"*"+fieldNameValue[1]+"************"+srcResource.getProperty(bundle,field));
	        	String property = (String)srcResource.getProperty(bundle,field).getDerivedValue();
	        	logger.debug("********"+fieldNameValue[0]+"*"+fieldNameValue[1]+"******* VALUE: "+property);
	        	logger.debug("checking condition "+fieldCheck+
	        		"checking fieldName "+fieldName+
	        		"checking fieldValue "+fieldValue +
	        		"propertyValue  "+property);
	        	// Comparison ignores case, so a derived value of open passes a check for Open; a
	        	// null value fails.
	        	if (property != null && property.equalsIgnoreCase(fieldValue)){
	        		logger.debug("******** SUCCESS ****************");
	        		return true;
	        	}
	        	return false;
	    }
	 
	    /**
	     * Checks the configured conditions and returns the first one whose field checks all pass.
	     * 
	     * @param srcResource the resource to use for comparison
	     * @return the passing condition, or null if none passed
	     * @throws Exception
	     */
	    private String checkConditions(Resource srcResource) throws Exception{
	    	String condition = null;
	    	boolean conditionCheck = false;
	    	Iterator<String> iterator = conditions.iterator();
	    	// Conditions are tried in configured order. Example: Task.Status=Open,Task.Owner=x
	    	// against Status open and Owner y fails at the second check, breaks, and the next
	    	// condition is tried.
	    	while (iterator.hasNext() ){
	    		condition = (String)iterator.next();
	        	logger.debug("condition checking for " + condition);
	        	String[] fieldChecks = condition.split("\\,");
	        	if (fieldChecks != null && fieldChecks.length > 0){
	        		for (String fieldCheck:fieldChecks){
	        			logger.debug("checking field " + fieldCheck);
	        			conditionCheck = checkFieldCondition(srcResource, fieldCheck);
	        			if (!conditionCheck) {
	        				logger.debug("condition failed " + fieldCheck);
	        				break;
	        			} 
	        		}
	        	}
	        	// False after a failed check, true when each check in the condition passed.
	        	if (conditionCheck) {
        			logger.debug("condition check passed for this condition " + condition);
        			return condition;
        		}
	    	}
	    	return null;
	    }
	    
	    /**
	     * 
	     * Updates the fields configured for the given condition with their associated values.
	     * 
	     * @param srcResource the target resource
	     * @param validCondition the condition whose configured field updates are applied
	     * @throws Exception
	     */
	    private void updateFields(Resource srcResource, String validCondition) throws Exception{
	    	logger.debug("updateFields for " + validCondition);
	    	String fieldsToUpdate = conditionStatusUpdateValueMap.get(validCondition);
	    	logger.debug("updateFields for " + fieldsToUpdate);
	    	if (fieldsToUpdate != null){
	        	String[] fields = fieldsToUpdate.split("\\,");
	        	
	        	if (fields != null && fields.length > 0){
	        		for (String fieldUpdate:fields){
	        			logger.debug("updateFields for " + fieldUpdate);
	        			// Without '=' the value stays null and is passed on as null.
	        			String[] fieldNameValue = fieldUpdate.split("\\=");
	        			String fieldName = fieldNameValue[0];
	        			String fieldValue = null;
	        			if (fieldNameValue.length > 1){
	        				fieldValue = fieldNameValue[1];
	        			}
	        			
	        			logger.debug("updateFields fieldName " + fieldName);
	        			logger.debug("updateFields fieldValue " + fieldValue);
	        			String[] fieldDef = fieldName.split("\\.");
		        		// do the update on the field
		        		if (PARENT_ISSUE_OWNER.equalsIgnoreCase(fieldValue)){
		        			
		        			// get the parent
		        			Resource parentResource = (Resource)getContext().getContextAttribute(TriggerConstants.ResourceTriggerConstants.CONTEXT_ATTR_PRIMARY_PARENT);
		        			Object val = null;
		        			// The context's primary parent is preferred and reloaded by id before
		        			// its owner is read.
		        			if (parentResource != null)  {
		        				// get this for update or create
                                parentResource = _rs.getResource(parentResource.getResourceId());
		        				val = getPropertyByPathAttribute(ATTR_ISSUE_OWNER_FIELD,parentResource).getDerivedValue();
		        			} else if ( srcResource.getResourceId() != null) { 
		        			    // otherwise look up the parent issue through the associations
		        				List<Resource> parentResourceList = AssociationUtil.getParentObjects(_rs, _ms, srcResource, ATTR_ISSUE_CONTENT_TYPE, true);
		        				// Only the first parent found is used; an empty list leaves val
		        				// null, so the field is cleared.
		        				Iterator iterator = parentResourceList.iterator();
		        				if (iterator.hasNext()) {
		        					Resource resource = (Resource)iterator.next();
		        				    val = getPropertyByPathAttribute(ATTR_ISSUE_OWNER_FIELD,resource).getDerivedValue();	        					
		        				}
		        			}
		        			if (val != null) {
		    					fieldValue = ((String)val);
		        			} else {
		        				// a parent issue without an owner clears the field
			        			fieldValue = "";
		        			}
		        		}
		        		// fieldDef[1] needs a dot in the field name, or the index throws.
		        		TriggerResourceUtil.updateResourceProperty(srcResource, fieldDef[0], fieldDef[1], fieldValue, _session);
		        		logger.debug("updated " + fieldValue);
	        		}
	        	}
	    	}
	    	logger.debug("end  updateFields " + fieldsToUpdate);
	    }
	    
	    
	    /**
	     * Resolves the property path stored in the named action attribute and returns its derived
	     * value as text, or an empty string when the property or its value is missing.
	     */
	    private String getToAddress(Resource resource, String fieldProperty) throws Exception {
	    	Property ownerProp = ObjectPropertyUtil.findPropertyByPath(getGoodActionAttribute(fieldProperty), resource, _session);
	    	Object owner = null;
	    	String ownerName = "";
	    	if (ownerProp != null) {
				owner = ownerProp.getDerivedValue();
			}	
			if (owner != null ) {
				ownerName = owner.toString();
				logger.debug(this.getClass().getName()+ " Owner value" + ownerName);

			}
			return ownerName;
	    }
	    
	    
	    /**
	     * Convenience function to send an email notification
	     * 
	     * @param owner
	     * @param resource
	     * @param subjectKey
	     * @param contentKey
	     * @throws Exception
	     */
	    private void sendEmailNotification(String owner, Resource resource, String subjectKey, String contentKey) throws Exception {
			// Sends nothing unless isGood accepts the owner and a resource is given; the subject
			// and content keys are read from the attributes these names point to.
			if (isGood(owner) && resource != null ) {
	    		NotificationUtil notificationUtil = new NotificationUtil(_session);
	        	Map<String, ArrayList<Map<String, Resource>>> actorContent = notificationUtil.addActorContent(owner, resource, "SOXTask");
				ArrayList<EmailProperty> emailProps = notificationUtil.createEmailPropsForEmail(actorContent, getGoodActionAttribute(contentKey), getGoodActionAttribute(subjectKey));	
				notificationUtil.sendEmails(emailProps);
			}
	    }
	    
	
}
