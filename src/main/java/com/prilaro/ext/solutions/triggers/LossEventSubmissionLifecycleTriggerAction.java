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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class LossEventSubmissionLifecycleTriggerAction extends
		AbstractResourceTriggerAction {

	private final static Logger logger = LoggerUtilExtended
			.getLogger("triggers");

	private final OpenpagesSession _session = getOpenpagesSession();


	// Trigger parameters

	private final static String ATTR_INVALID_DATE_ERROR_MESSAGE_KEY = "invalid.date.message.key";

	private final static String ATTR_FIELD_VALUE_NULL_ERROR_MESSAGE_KEY = "field.value.null.message.key";

	private final static String ATTR_MULTIPLE_VALIDATION_ERRORS_MESSAGE_KEY = "multiple.validation.errors.message.key";

	private final static String ATTR_FIELD_DATE_IN_FUTURE_ERROR_MESSAGE_KEY = "field.date.in.future.message.key";

	private final static String ATTR_ERROR_ATTRIBUTE_INCORRECT = "error.attribute.configuration.incorrect";

	private final static String ATTR_NOT_NULL_FIELDS = "not.null.fields";

	private final static String ATTR_DATE_FIELD_PAIRS = "compare.date.field.pairs";

	private final static String ATTR_FUTURE_DATE_ERROR_FIELDS = "future.date.check.fields";
	
	private final static String ATTR_LOSS_EVENT_GROSS_LOSS_FIELD = "loss.event.gross.loss.field";
	
	private final static String ATTR_LOSS_EVENT_STATUS_FIELD = "loss.event.status.field";
	
	private final static String ATTR_LOSS_EVENT_STATUS_APPROVED_VALUE = "loss.event.status.approved.value";
	
	private final static String ATTR_LOSS_EVENT_STATUS_AWAITING_APPROVAL_VALUE = "loss.event.status.awaiting-approval.value";
	
	private final static String ATTR_LOSS_EVENT_STATUS_AWAITING_APPROVALL1_VALUE = "loss.event.status.awaiting-approvalL1.value";
	
	private final static String ATTR_TRIGGER_LCNAME_FIELD = "trigger.lcname.field";
	
	private final static String ATTR_TRIGGER_LCNAME_LOSSEVENT1STAGE = "trigger.lcname.lossevent1stage";
	
	private final static String ATTR_TRIGGER_LCNAME_LOSSEVENT2STAGE = "trigger.lcname.lossevent2stage";
	
	private final static String ATTR_TRIGGER_LCDUEDATE_FIELD = "trigger.lcduedate.field";
	
	private final static String ATTR_TRIGGER_REQUEST_DAYS = "trigger.request.days";	

	private final static String ATTR_LOSS_EVENT_APPROVE_REJECT_FIELD = "loss.event.approve.reject.field";

	private final static String ATTR_LOSS_EVENT_APPROVE_REJECT_VALUE = "loss.event.approve.reject.value";

	private final static String ATTR_LOSS_EVENT_APPROVER1_FIELD = "loss.event.approver.1.field";
	
	private final static String ATTR_LOSS_EVENT_APPROVER2_FIELD = "loss.event.approver.2.field";
	
	private final static String ATTR_PREFERENCE_THRESHOLD1_FIELD = "preference.threshold.1.field";
	
	private final static String ATTR_PREFERENCE_THRESHOLD2_FIELD = "preference.threshold.2.field";
	
	private final static String ATTR_PREFERENCE_THRESHOLD1_APPROVER_FIELD = "preference.threshold1.approver.field";
	
	private final static String ATTR_PREFERENCE_THRESHOLD2_APPROVER_FIELD = "preference.threshold2.approver.field";
	
	private final static String AWAITING_APPROVAL_EMAIL_SUBJECT_KEY = "awaiting.approval.email.subject";
	
	private final static String AWAITING_APPROVAL_EMAIL_CONTENT_KEY = "awaiting.approval.email.content";

	private static final String SEMI_COLON = ";";

	private static final String COMMA = ",";
	
	private MetaDataService _ms;
	
	private RepositoryService _rs;

	public LossEventSubmissionLifecycleTriggerAction(OpenpagesSession session,
			Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
	}

	@Override
	protected void processResources(final List<Resource> resources)
			throws Exception 
	{
		try 
		{
			logger.debug(" === ENTERING ACTION: " + this.getClass().getName() + " ====");
			
			_ms = _session.getMetaDataService();
			_rs = _session.getRepositoryService();
			ResourceSet resourceSet = _rs.getSet("SOX.ProjectDefault");
			SetId setId = resourceSet.getSetId();
				
			ContentType lossEventContentType = _ms
								.getContentType("LossEvent");
		
			for (Resource resource : resources) 
			{	
				// Only LossEvent records are handled. Resources of any other type in the batch are
				// skipped without validation.
				if (!lossEventContentType.getContentTypeId().equals(resource.getContentTypeId()))
				{
					continue;
				}
				
				// Validate resource
				validateResource(resource);
				
				// Get preference object
				Resource pref = AssociationUtil.getPreference(setId, AssociationUtil.getParentEntity(resource, _session), _ms, _rs);
				
				// Without a preference record, no thresholds are applied and the record is left
				// unchanged apart from passing validation.
				if (pref != null)
				{
					// get the full path of this record so we can use it to get ID of resource in DB
					// the path is built from the latest view of the parent folder
					ResourceId folderId = resource.getParentFolderId();
					ResourceView folder = _rs.getLatestResourceView(folderId);
					// The id is resolved from the folder's latest path plus the record name, so
					// the checkout acts on the stored record rather than the in-memory trigger
					// copy.
					String fullPath = folder.getFullPath() + "/" + resource.getName();
								
					// Get id of resource
					ResourceId resId = _rs.getResourceId(fullPath);

					// we need a valid resource Id to do a checkout
					if(resId != null)
					{
						Resource checkedOutRes = null;
				
						try
						{
							// Check out resource
							checkedOutRes = _rs.checkoutFile(resId);
													
							// The return value is ignored. Changes are saved only through the
							// check-in that follows.
							checkThresholdValues(checkedOutRes, pref);							
					
							// Check in the resource
							_rs.checkinFile(checkedOutRes, new ByteArrayInputStream(new byte[0]));
						} 
						catch (Throwable t) 
						{
							throwException("com.prilaro.trigger.unknown.error", new ArrayList<Object>(), t, _session);
						}
						finally
						{
							// always make sure to undo the checkout in the case that checkin fails!
							if (checkedOutRes != null && _rs.getResource(checkedOutRes.getResourceId()).getCheckedOut())
							{
								// cancel checkout
								_rs.cancelFileCheckout(checkedOutRes.getResourceId());
							}
						}
					}
					else
					{
						logger.error("Could not find resource with Id: " + resId + " with calculated full path " + fullPath);
						throwException("com.prilaro.trigger.unknown.error", new ArrayList<Object>(), new java.lang.IllegalAccessError(), _session);
					}
				}
				else
				{
					logger.debug("Could not find Preference record associated with resource Id: " + 
									resource.getResourceId());
				}
				
				
			}
		}
		catch (Exception e)
		{
			logger.error("Error while in " + getClass().getName() + " : " + e.getMessage(), e);
			
			// The exception is logged and rethrown so the platform still rejects the operation.
			throw e; 
		}
		finally
		{
			logger.debug(" === EXITING ACTION: " + this.getClass().getName() + " ====");
		}
	}

	
	/**
	 * Compare the gross loss against the preference thresholds and set the approvers,
	 * status, lifecycle stage and due date.
	 * @param resource
	 * @param pref
	 * @throws Exception
	 * @return true if the gross loss is below the first threshold and the status was set to approved
	 */
	@SuppressWarnings("unchecked")
	private boolean checkThresholdValues(Resource resource, Resource pref)
			throws Exception {
		logger.debug(" === ENTERING checkThresholdValues for resource " + resource.getName(false));

		boolean lockResource = false;
		
		// Check that both the resource and the preference are present
		if (resource != null && pref != null) 
		{
			// Get the Gross Loss field
			Property grossLossProp = getPropertyByPathAttribute(ATTR_LOSS_EVENT_GROSS_LOSS_FIELD, resource);
			
			Property lossApprover1 = getPropertyByPathAttribute(ATTR_LOSS_EVENT_APPROVER1_FIELD, resource);
			Property lossApprover2 = getPropertyByPathAttribute(ATTR_LOSS_EVENT_APPROVER2_FIELD, resource);
			
			// Get limits fields from the preference object and threshold approver fields as well
			Property lossThreshold1 = getPropertyByPathAttribute(ATTR_PREFERENCE_THRESHOLD1_FIELD, pref);
			Property lossThreshold2 = getPropertyByPathAttribute(ATTR_PREFERENCE_THRESHOLD2_FIELD, pref);
			Property lossThreshold1Approver = getPropertyByPathAttribute(ATTR_PREFERENCE_THRESHOLD1_APPROVER_FIELD,pref);
			Property lossThreshold2Approver = getPropertyByPathAttribute(ATTR_PREFERENCE_THRESHOLD2_APPROVER_FIELD,pref);
			
			double grossLoss = 0;
			double threshold1 = 0;
			double threshold2 = 0;
			
			 // Get the gross loss if its type is CurrencyProperty (data type 5)
			if (grossLossProp.getPropertyType().getDataType() == 5)
			{
				CurrencyProperty currProp = (CurrencyProperty) grossLossProp;
				Property baseAmountProperty = currProp.getBaseAmountProperty();
				Object baseAmountValue = baseAmountProperty.getValue();
				if (baseAmountValue != null)
				{
					// Thresholds and gross loss are compared in base currency, so records entered
					// in different local currencies compare consistently.
					grossLoss = (Double)baseAmountValue; 
				}
			}
			// Get threshold 1 if its type is CurrencyProperty
			if (lossThreshold1.getPropertyType().getDataType() == 5)
			{
				CurrencyProperty currProp = (CurrencyProperty) lossThreshold1;
				Property baseAmountProperty = currProp.getBaseAmountProperty();
				Object baseAmountValue = baseAmountProperty.getValue();
				if (baseAmountValue != null)
				{
					threshold1 = (Double)baseAmountValue; 
				}
			}
			// Get threshold 2 if its type is CurrencyProperty
			if (lossThreshold2.getPropertyType().getDataType() == 5)
			{
				CurrencyProperty currProp = (CurrencyProperty) lossThreshold2;
				Property baseAmountProperty = currProp.getBaseAmountProperty();
				Object baseAmountValue = baseAmountProperty.getValue();
				if (baseAmountValue != null)
				{
					threshold2 = (Double)baseAmountValue; 
				}			
			}	
			
			//Get Status field
			Property eventStatus = getPropertyByPathAttribute(ATTR_LOSS_EVENT_STATUS_FIELD,resource);
			EnumType statusEnumType = eventStatus.getPropertyType().getEnumType();
			String statusAwaitingApproval = getGoodActionAttribute(ATTR_LOSS_EVENT_STATUS_AWAITING_APPROVAL_VALUE);
			String statusAwaitingApprovalL1 = getGoodActionAttribute(ATTR_LOSS_EVENT_STATUS_AWAITING_APPROVALL1_VALUE);
			
			Property lcName = getPropertyByPathAttribute(ATTR_TRIGGER_LCNAME_FIELD,resource);
			EnumType lcNameEnumType = lcName.getPropertyType().getEnumType();
			
			Property lcDueDate = getPropertyByPathAttribute(ATTR_TRIGGER_LCDUEDATE_FIELD,resource);
			
			String lossevent1stage = getGoodActionAttribute(ATTR_TRIGGER_LCNAME_LOSSEVENT1STAGE);
			String lossevent2stage = getGoodActionAttribute(ATTR_TRIGGER_LCNAME_LOSSEVENT2STAGE);
			String requestDays = getGoodActionAttribute(ATTR_TRIGGER_REQUEST_DAYS);
			
			String statusApproved = getGoodActionAttribute(ATTR_LOSS_EVENT_STATUS_APPROVED_VALUE);
			
			// Get Approve/Reject field

			Property approveReject = getPropertyByPathAttribute(ATTR_LOSS_EVENT_APPROVE_REJECT_FIELD, resource);
			
			EnumType appRejectEnum = approveReject.getPropertyType().getEnumType();
			
			String approveRejectValue = (String)getActionAttribute(ATTR_LOSS_EVENT_APPROVE_REJECT_VALUE);
			
			// Strict less-than: a gross loss equal to threshold 1 goes to the approval branch.
			// With both thresholds 0 (unset or not currency), no loss is below 0 unless negative,
			// so every record goes to the approval path.
			if (grossLoss < threshold1)
			{
				Integer appStatus = ObjectPropertyUtil.findEnumValue(statusApproved, statusEnumType);
				eventStatus.setValue(appStatus);
				lockResource = true;

			}
			else
			{
			
				lossApprover1.setValue(lossThreshold1Approver.getDerivedValue());
				
			
				
				// Threshold 2 is compared independently of threshold 1. If threshold 2 is lower
				// than threshold 1, every loss at or above threshold 1 lands here and gets both
				// approvers and the second lifecycle stage.
				if (grossLoss >= threshold2)
				{
					lossApprover2.setValue(lossThreshold2Approver.getDerivedValue());
					
					Integer appStatus2 = ObjectPropertyUtil.findEnumValue(statusAwaitingApprovalL1, statusEnumType);
					eventStatus.setValue(appStatus2);
					
					Integer lcname2 = ObjectPropertyUtil.findEnumValue(lossevent2stage, lcNameEnumType);
					lcName.setValue(lcname2);
				}
				else
				{
					Integer appStatus = ObjectPropertyUtil.findEnumValue(statusAwaitingApproval, statusEnumType);
					eventStatus.setValue(appStatus);
					
					Integer lcname = ObjectPropertyUtil.findEnumValue(lossevent1stage, lcNameEnumType);
					lcName.setValue(lcname);	
				}
				
				// The request days attribute must parse as an integer or NumberFormatException
				// aborts the whole record. A negative value yields a due date in the past.
				int days = Integer.parseInt(requestDays);
				
				Date today = new Date();
				
				Calendar cal = Calendar.getInstance();
				
				cal.setTime(today);
				
				// The due date is now plus the configured days, in the server's default time zone,
				// keeping the current time of day. For example, a run on the 10th at 14:00 with
				// days = 5 gives the 15th at 14:00.
				cal.add(Calendar.DATE, days);
				
				Timestamp timestamp = new Timestamp(cal.getTimeInMillis());
				
				lcDueDate.setValue(timestamp);
				
			}
			
			
			
			
			
		}
		
		logger.debug(" === EXITING checkThresholdValues for resource " + resource.getName(false));
		return lockResource;
	}
	
	/**
	 * Validate a resource.
	 * Reject resource if any one of the validations fails.
	 * @param resource
	 * @throws Exception
	 */
	private void validateResource(Resource resource) throws Exception {
		logger.debug(" === ENTERING validateResource: " + resource.getName(false));
		boolean configError = false;
		Date now = Calendar.getInstance().getTime();

		// StringBuffer to record all errors
		StringBuffer errors = new StringBuffer();
		// List to hold all future date fields that might have errors
		List<Property> futureFields = new ArrayList<Property>();
		// Get list of fields for which future date must throw an error
		String futureDateFields = (String)getActionAttribute(ATTR_FUTURE_DATE_ERROR_FIELDS);
		// Get message error key for missing required field type values
		String errorKey = getGoodActionAttribute(ATTR_FIELD_VALUE_NULL_ERROR_MESSAGE_KEY);
		// Get required fields list
		String[] checkFields = getGoodActionAttribute(ATTR_NOT_NULL_FIELDS).split(COMMA);
		
		//Check if required fields are null
		for (String field : checkFields) {
			if (isGood(field)) {
				// Get the required field from resource using the path set to identify the field
				Property prop = ObjectPropertyUtil.findPropertyByPath(field, resource, _session);
				// Error if the field's value is null
				if (prop.getDerivedValue() == null) {
					String translatedString = TriggerUtility
							.getTranslatedMessageString(errorKey,
									_session);
					// Only the first "{0}" in the message is replaced, with the translated field
					// label.
					translatedString = translatedString.replaceFirst("[{]0[}]",
							TriggerUtility.translatePropertyName(prop, _session));
					errors.append(translatedString + SEMI_COLON);
				} else if (isGood(futureDateFields) && futureDateFields.indexOf(field) > -1) {
					// If field must not have a future date validate it and add to list if invalid
					Date fieldDate = new Date(
							((java.sql.Timestamp) prop.getValue()).getTime());
					// The future check is made against the time this validation started, not the
					// time of the comparison.
					if (fieldDate == null || fieldDate.after(now)) {
						futureFields.add(prop);
					}
				}
			}
		}
		// If any fields have a future date, add one error listing them all
		if (futureFields.size() > 0) {
			String futureDateErrorKey = getGoodActionAttribute(ATTR_FIELD_DATE_IN_FUTURE_ERROR_MESSAGE_KEY);
			String translatedString = TriggerUtility.getTranslatedMessageString(futureDateErrorKey, _session);
			StringBuffer sb = new StringBuffer();
			// Collect the translated names of the fields
			for (Property field : futureFields) {
				sb.append(COMMA + TriggerUtility.translatePropertyName(field, _session));
			}
			// Remove unnecessary comma at the start of the string field name
			sb.delete(0, 1);
			translatedString = translatedString.replaceFirst("[{]0[}]", sb.toString());
			errors.append(translatedString + SEMI_COLON);
		}
		// Get message error key for invalid date field pairs
	    String appKey = getGoodActionAttribute(ATTR_INVALID_DATE_ERROR_MESSAGE_KEY);
	    // Retrieve list of pairs of fields to compare i.e. that secondDate is after firstDate  
	    String[] compareDateFields = getGoodActionAttribute(ATTR_DATE_FIELD_PAIRS).split(SEMI_COLON);
	    // Check each pair for dates that aren't in the right order
		for (String fields : compareDateFields) {
			// field1,field2;field3,field4 =>field1,field2 ; field3,field4
			if (isGood(fields)) {
				// Retrieve list of 2 fields to compare date 
				 String[] compareFields = fields.split(COMMA);
				 if (compareFields != null && compareFields.length == 2) {
					 // Perform comparison check and load invalidation error if secondDate is before firstDate
					 String errorMsg = checkDateField(resource, compareFields[0], compareFields[1], appKey);
					 // Add invalidation message to error buffer for later throwing if errorMsg is not null
					 if (isGood(errorMsg)) {
					 	errors.append(errorMsg + SEMI_COLON);
					}
				 } else {
					 configError = true;
				 }
			} else {
				 configError = true;				
			}
		}
		// Throw configuration error if the date field pairs attribute is misconfigured
		if (configError) {
			Exception nfe = new IllegalStateException();
			List<Object> err = new ArrayList<Object>();
			err.add(ATTR_DATE_FIELD_PAIRS);
			super.throwException(getGoodActionAttribute(ATTR_ERROR_ATTRIBUTE_INCORRECT), err, nfe, _session);
		}
		// All field errors are collected first and reported in one exception, joined by
		// semicolons, so the user sees every problem at once.
		if (errors.length() > 0) {
			final String msg = errors.toString();
			List<Object> args = new ArrayList<Object>();
			args.add(msg);
			super.throwException(
					getGoodActionAttribute(ATTR_MULTIPLE_VALIDATION_ERRORS_MESSAGE_KEY), args,
					new IllegalAccessException(msg), _session);
		}
		logger.debug(" === EXITING validateResource: " + resource.getName(false));
	}
	
	/**
	 * Generates the errors for dates
	 * @param resource
	 * @param dateField
	 * @param compareField
	 * @param applicationTextKey
	 * @return  String
	 * @throws Exception 
	 */
	private String checkDateField(Resource resource, String dateField, String compareField, String applicationTextKey) throws Exception{
		Property dateProperty = ObjectPropertyUtil.findPropertyByPath(dateField, resource, _session);
		Property compProperty = ObjectPropertyUtil.findPropertyByPath(compareField, resource, _session);
		// Compare only when both fields are dates (data type 4) with values
		if (dateProperty.getPropertyType().getDataType() == 4 &&
				dateProperty.getValue() != null && compProperty.getPropertyType().getDataType() == 4 &&
				compProperty.getValue() != null) {
			Date firstDate = new Date(((java.sql.Timestamp) dateProperty.getValue()).getTime());
			Date secondDate = new Date(((java.sql.Timestamp) compProperty.getValue()).getTime());
			// Equal dates pass. Only a first date strictly after the second is an error.
			if (firstDate.after(secondDate)) {
				String translatedString = TriggerUtility
						.getTranslatedMessageString(applicationTextKey,
								_session);
				// Placeholder {0} takes the later field (compareField) and {1} the earlier one.
				// Only the first occurrence of each placeholder is replaced.
				translatedString = translatedString.replaceFirst("[{]0[}]",
						TriggerUtility.translatePropertyName(compProperty, _session));
				translatedString = translatedString.replaceFirst("[{]1[}]",
						TriggerUtility.translatePropertyName(dateProperty, _session));
				return translatedString;
			} 
		}
		return null;
	}
	
	/**
	 * Send an email notification about the resource to the owner.
	 * @param owner
	 * @param resource
	 * @param subjectKey
	 * @param contentKey
	 */
	@SuppressWarnings("unchecked")
	private void sendEmailNotification(String owner, Resource resource, String subjectKey, String contentKey) {
		try{
			// A blank owner or null resource sends nothing. Send failures are logged and swallowed
			// so they never abort the trigger.
			if (isGood(owner) && resource != null) {
				NotificationUtil notificationUtil = new NotificationUtil(_session);
				Map<String, ArrayList<Map<String, Resource>>> actorContent = notificationUtil.addActorContent(
						owner, resource, "LossEvent");
				@SuppressWarnings("rawtypes")
				ArrayList<EmailProperty> emailProps = notificationUtil.createEmailPropsForEmail(actorContent, getGoodActionAttribute(contentKey), 
						getGoodActionAttribute(subjectKey));
				notificationUtil.sendEmails(emailProps);
			}
		} catch (Exception e) {
			logger.error("Error sending an email notification: " + e.getMessage());
		}
	}
}
