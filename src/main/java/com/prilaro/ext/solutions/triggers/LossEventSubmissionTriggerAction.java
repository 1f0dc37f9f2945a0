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

/**
 * LossEventSubmissionTriggerAction manages the Loss Event submission trigger actions for setting status, recipients for
 * approvals etc.
 * 
 * Only Loss Event objects are processed by this trigger.
 * Some validations such as mandatory fields and Date checks are performed prior to the processing of the 
 * rules in this trigger.
 */

public class LossEventSubmissionTriggerAction extends AbstractResourceTriggerAction {

	private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
	
	private static final String ATTR_INVALID_DATE_ERROR_MESSAGE_KEY = "invalid.date.message.key";
	private static final String ATTR_FIELD_VALUE_NULL_ERROR_MESSAGE_KEY = "field.value.null.message.key";
	private static final String ATTR_MULTIPLE_VALIDATION_ERRORS_MESSAGE_KEY = "multiple.validation.errors.message.key";
	private static final String ATTR_FIELD_DATE_IN_FUTURE_ERROR_MESSAGE_KEY = "field.date.in.future.message.key";
	private static final String ATTR_ERROR_ATTRIBUTE_INCORRECT = "error.attribute.configuration.incorrect";
	private static final String ATTR_NOT_NULL_FIELDS = "not.null.fields";
	private static final String ATTR_DATE_FIELD_PAIRS = "compare.date.field.pairs";
	private static final String ATTR_FUTURE_DATE_ERROR_FIELDS = "future.date.check.fields";
	private static final String ATTR_LOSS_EVENT_GROSS_LOSS_FIELD = "loss.event.gross.loss.field";
	private static final String ATTR_LOSS_EVENT_STATUS_FIELD = "loss.event.status.field";

	private static final String ATTR_LOSS_EVENT_STATUS_APPROVED_VALUE = "loss.event.status.approved.value";
	private static final String ATTR_LOSS_EVENT_STATUS_AWAITING_APPROVAL_VALUE = "loss.event.status.awaiting-approval.value";
	private static final String ATTR_LOSS_EVENT_APPROVE_REJECT_FIELD = "loss.event.approve.reject.field";
	private static final String ATTR_LOSS_EVENT_APPROVE_REJECT_VALUE = "loss.event.approve.reject.value";

	private static final String ATTR_LOSS_EVENT_APPROVER1_FIELD = "loss.event.approver.1.field";
	private static final String ATTR_LOSS_EVENT_APPROVER2_FIELD = "loss.event.approver.2.field";
	private static final String ATTR_PREFERENCE_THRESHOLD1_FIELD = "preference.threshold.1.field";
	private static final String ATTR_PREFERENCE_THRESHOLD2_FIELD = "preference.threshold.2.field";
	private static final String ATTR_PREFERENCE_THRESHOLD1_APPROVER_FIELD = "preference.threshold1.approver.field";
	private static final String ATTR_PREFERENCE_THRESHOLD2_APPROVER_FIELD = "preference.threshold2.approver.field";

	private static final String AWAITING_APPROVAL_EMAIL_SUBJECT_KEY = "awaiting.approval.email.subject";
	private static final String AWAITING_APPROVAL_EMAIL_CONTENT_KEY = "awaiting.approval.email.content";

	private static final String SEMI_COLON = ";";
	private static final String COMMA = ",";

	private final OpenpagesSession _session = getOpenpagesSession();

	private MetaDataService _ms;
	private RepositoryService _rs;


	public LossEventSubmissionTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
	}

	protected void processResources(List<Resource> resources) throws Exception{

		try{
			// Runs once per trigger batch. Only Loss Event resources are handled; each is
			// validated first, so a failed validation throws before any status or approver change
			// is saved.
			logger.debug(" === ENTERING ACTION: " + this.getClass().getName() +" ====");
			
			_ms = _session.getMetaDataService();
			_rs = _session.getRepositoryService();

			// The default project set is used to look up the preference record
			ResourceSet resourceSet=_rs.getSet("SOX.ProjectDefault");
			SetId setId = resourceSet.getSetId();


			// Get the Loss Event content type
			ContentType lossEventContentType = _ms.getContentType("LossEvent");

			// Iterate through Resources and ignore anything that is not a Loss Event	
			for (Resource resource : resources) {
				// Resources of any other content type are skipped without validation or logging.
				if (!lossEventContentType.getContentTypeId().equals(resource.getContentTypeId())){
					continue;
				}

				// Now validate the fields to see if any mandatory fields have not been populated.
				validateResource(resource);
				// END validating resource fields			

				Resource pref = AssociationUtil.getPreference(setId,
						AssociationUtil.getParentEntity(resource, _session),_ms, _rs);

				// Without a preference record no thresholds are known, so the resource is left
				// unchanged; only a debug line is written.
				if (pref != null) {
					// Need to re-checkout the file so that we can make the changes. (we are in a "get" loop when we get here so
					// our resource will not be modifiable until checked in.
					ResourceId folderId = resource.getParentFolderId();
					// The resource is looked up again by its folder path plus name, and the id
					// from that lookup is the one checked out, not the id of the resource passed
					// in.
					ResourceView folder = _rs.getLatestResourceView(folderId);
					String fullPath = folder.getFullPath() + "/" + resource.getName();
					ResourceId resId = _rs.getResourceId(fullPath);
					if (resId != null){
						Resource checkedOutRes = null;
						try{
							checkedOutRes = _rs.checkoutFile(resId);

							// The threshold check must run on the checked-out copy, because only
							// that copy accepts property changes.
							boolean lockResource = checkThresholdValues(checkedOutRes,pref);					
							// An empty stream is checked in, so only property values are saved and
							// no file content is written.
							_rs.checkinFile(checkedOutRes, new ByteArrayInputStream(new byte[0]));

							// Locking comes after check-in, so the Approved status is already
							// saved when the object and its associated impacts and recoveries are
							// locked.
							if (lockResource) 
								TriggerUtility.lockObject(_rs, _ms, checkedOutRes,
									"LossEvent,LossImpact,LossRecovery");

						} catch (Throwable t) {
							// Every failure, including errors and runtime exceptions, goes through
							// the trigger's error message key. The finally block still releases
							// the checkout.
							throwException("com.prilaro.trigger.unknown.error", new ArrayList<Object>(), t, _session);
						} finally {
							// The checkout is cancelled only if the resource is still checked out,
							// which means check-in did not complete. This stops a failed save from
							// leaving the record locked to this session.
							if(checkedOutRes != null && _rs.getResource(checkedOutRes.getResourceId()).getCheckedOut()){
								_rs.cancelFileCheckout(checkedOutRes.getResourceId());
							}
						}
					} else {
						logger.error("Could not find resource with Id: " + resId + " with calculated full path " + fullPath);
						// A null id means the rebuilt path did not resolve, so the trigger stops
						// with the generic error.
						throwException("com.prilaro.trigger.unknown.error", new ArrayList<Object>(), new IllegalAccessError(), _session);			
					}

				}else{
					logger.debug("Could not find Preference record associated with resource Id: " + resource.getResourceId());
				}			

			}
			
		} catch(Exception e){
			logger.error("Error while in "+this.getClass().getName()+" : "+e.getMessage(),e);
			throw e;
		} finally {
			logger.debug(" === EXITING ACTION: " + this.getClass().getName() +" ====");
		}

	}

	/**
	 * Sets the status, approvers and approve/reject field from the preference thresholds. Returns
	 * true only when the loss falls below threshold 1 and the event is approved automatically.
	 */
	private boolean checkThresholdValues(Resource resource, Resource pref) throws Exception {
		// resource is used here before the null test below, so a null resource fails at this line.
		logger.debug(" === ENTERING checkThresholdValues for resource " + resource.getName(false));
		
		boolean lockResource = false;

		if (resource != null && pref != null) {

			// Get all of the fields that are required to perform the logic for the preferences
			Property grossLossProp = 		getPropertyByPathAttribute(ATTR_LOSS_EVENT_GROSS_LOSS_FIELD, resource);
			Property lossApprover1 = 		getPropertyByPathAttribute(ATTR_LOSS_EVENT_APPROVER1_FIELD, resource);
			Property lossApprover2 = 		getPropertyByPathAttribute(ATTR_LOSS_EVENT_APPROVER2_FIELD, resource);
			Property lossThreshold1 = 		getPropertyByPathAttribute(ATTR_PREFERENCE_THRESHOLD1_FIELD, pref);
			Property lossThreshold2 = 		getPropertyByPathAttribute(ATTR_PREFERENCE_THRESHOLD2_FIELD, pref);
			Property lossThreshold1Approver = 		getPropertyByPathAttribute(ATTR_PREFERENCE_THRESHOLD1_APPROVER_FIELD, pref);
			Property lossThreshold2Approver = 		getPropertyByPathAttribute(ATTR_PREFERENCE_THRESHOLD2_APPROVER_FIELD, pref);

			double grossLoss = 0.0;
			double threshold1 = 0.0;
			double threshold2 = 0.0;

			// check gross loss (data type 5 is currency). If null, it stays 0.
			if (grossLossProp.getPropertyType().getDataType() == 5) {
				Property baseAmountProperty = ((CurrencyProperty)grossLossProp).getBaseAmountProperty();
				Object baseAmountValue = baseAmountProperty.getValue();
				if (baseAmountValue != null) {
					grossLoss = ((Double)baseAmountValue).doubleValue();
				}
			}

			// If threshold 1 is missing, it is 0. No loss is then below it, so every event goes to
			// approval.
			if (lossThreshold1.getPropertyType().getDataType() == 5) {
				Property baseAmountProperty = ((CurrencyProperty)lossThreshold1).getBaseAmountProperty();
				Object baseAmountValue = baseAmountProperty.getValue();
				if (baseAmountValue != null) {
					threshold1 = ((Double)baseAmountValue).doubleValue();
				}
			}

			// If threshold 2 is missing, it is 0. Any loss that reaches approval then also gets a
			// second approver. Example: loss 500, threshold1 100, threshold2 0 gives both
			// approvers.
			if (lossThreshold2.getPropertyType().getDataType() == 5) {
				Property baseAmountProperty = ((CurrencyProperty)lossThreshold2).getBaseAmountProperty();
				Object baseAmountValue = baseAmountProperty.getValue();
				if (baseAmountValue != null) {
					threshold2 = ((Double)baseAmountValue).doubleValue();
				}
			}

			Property eventStatus = getPropertyByPathAttribute(ATTR_LOSS_EVENT_STATUS_FIELD, resource);
			EnumType statusEnumType = eventStatus.getPropertyType().getEnumType();
			String statusAwaitingApproval = getGoodActionAttribute(ATTR_LOSS_EVENT_STATUS_AWAITING_APPROVAL_VALUE);
			String statusApproved = getGoodActionAttribute(ATTR_LOSS_EVENT_STATUS_APPROVED_VALUE);

			Property approveReject = getPropertyByPathAttribute(ATTR_LOSS_EVENT_APPROVE_REJECT_FIELD, resource);
			EnumType appRejEnumType = approveReject.getPropertyType().getEnumType();
			String approveRejectValue = (String)getActionAttribute(ATTR_LOSS_EVENT_APPROVE_REJECT_VALUE);

			// The comparison is strict. A loss equal to threshold 1 needs approval: loss 100 with
			// threshold1 100 goes to Awaiting Approval.
			if (grossLoss < threshold1) {
				// Set the status automatically to Approved	
				Integer appStatus = ObjectPropertyUtil.findEnumValue(statusApproved, statusEnumType);
				eventStatus.setValue(appStatus);
				
				// Set the flag so that the resource can be locked.
				lockResource = true;

					} else {
				// set the status to be awaiting approval
				Integer appStatus = ObjectPropertyUtil.findEnumValue(statusAwaitingApproval, statusEnumType);
				// Each new submission that needs approval resets the status and the approve/reject
				// decision, so an earlier decision does not carry over.
				eventStatus.setValue(appStatus);

				// Reset the Approve or Reject field to the configured value, or to null if none is configured.
				if (isGood(approveRejectValue)) {
					Integer approveVal = ObjectPropertyUtil.findEnumValue(approveRejectValue, appRejEnumType);
					approveReject.setValue(approveVal);
				} else {
					approveReject.setValue(null);
				}

				// Owner needs to be set in the Resource
				lossApprover1.setValue(lossThreshold1Approver.getDerivedValue());

				// Approver 2 is set only when the loss reaches threshold 2. It is not cleared
				// otherwise, so a value from an earlier submission stays.
				if (grossLoss >= threshold2) {
					lossApprover2.setValue(lossThreshold2Approver.getDerivedValue());
				}
				
				// send message to the Threshold 1 approver only.
				sendEmailNotification(lossThreshold1Approver.getDerivedValue() != null ? lossThreshold1Approver.getDerivedValue().toString() : null, resource, AWAITING_APPROVAL_EMAIL_SUBJECT_KEY, AWAITING_APPROVAL_EMAIL_CONTENT_KEY);
			}

		}
		logger.debug(" === EXITING checkThresholdValues for resource " + resource.getName(false));
		return lockResource; 
	}

	/**
	 * Gathers all field errors into one message so the user sees them together. A configuration
	 * error in the date pairs is thrown before the field errors are reported.
	 */
	private void validateResource(Resource resource) throws Exception {	

		logger.debug(" === ENTERING validateResource: " + resource.getName(false));

		boolean configError = false;
		Date now = Calendar.getInstance().getTime();

		StringBuffer errors = new StringBuffer();
		List<Property> futureFields = new ArrayList<Property>();
		
		String futureDateFields = (String)getActionAttribute(ATTR_FUTURE_DATE_ERROR_FIELDS);
		String errorKey = getGoodActionAttribute(ATTR_FIELD_VALUE_NULL_ERROR_MESSAGE_KEY);
		// The configured list is comma-separated; blank entries, such as the one from a trailing
		// comma, are skipped.
		String[] checkFields = getGoodActionAttribute(ATTR_NOT_NULL_FIELDS).split(COMMA);
		for(String field: checkFields){
			if(isGood(field)){
				// Need to check to see if this field is empty. If so, an error is reported.
				Property prop = ObjectPropertyUtil.findPropertyByPath(field, resource, _session);
				// An empty mandatory field is reported as missing and is not checked for a future
				// date.
				if (prop.getDerivedValue() == null) {
					String translatedString = TriggerUtility.getTranslatedMessageString(errorKey, _session);
					translatedString = translatedString.replaceFirst("[{]0[}]", TriggerUtility.translatePropertyName(prop,_session));
					errors.append(translatedString + SEMI_COLON);
				// need to check that the Date is not in the future.
				}else if(isGood(futureDateFields) && futureDateFields.indexOf(field) > -1){
					// The cast assumes every field named in the future-date list holds a Timestamp
					// value.
					Date fieldDate = new Date(((Timestamp)prop.getValue()).getTime());
					if(fieldDate == null || fieldDate.after(now)){
						futureFields.add(prop);
					}
				}
			}
		}

		// report any configured date properties that are in the future
		if (futureFields.size() > 0) {
			String futureDateErrorKey = getGoodActionAttribute(ATTR_FIELD_DATE_IN_FUTURE_ERROR_MESSAGE_KEY);
			String translatedString = TriggerUtility.getTranslatedMessageString(futureDateErrorKey, _session);
			StringBuffer sb = new StringBuffer();
			for(Property field : futureFields){
				sb.append(COMMA+TriggerUtility.translatePropertyName(field,_session));
			}
			// Removes the leading comma added before the first name. Example: ",A,B" becomes
			// "A,B".
			sb.delete(0, 1);
			translatedString = translatedString.replaceFirst("[{]0[}]", sb.toString());
			errors.append(translatedString + SEMI_COLON);
		}
		
		// Check the configured date field pairs to see that the first date is not after the second.
		String appKey = getGoodActionAttribute(ATTR_INVALID_DATE_ERROR_MESSAGE_KEY);
		// Pairs are separated by semicolons, each as "first,second". Any blank or malformed entry,
		// including one left by a trailing semicolon, marks the whole setting as wrong.
		String[] compareDateFields = getGoodActionAttribute(ATTR_DATE_FIELD_PAIRS).split(SEMI_COLON);
		for(String fields: compareDateFields){
			if(isGood(fields)){
				String[] compareFields = fields.split(COMMA);
				if(compareFields != null && compareFields.length == 2){
					String errorMsg = checkDateField(resource, compareFields[0], compareFields[1], appKey);
					if(isGood(errorMsg)){
						errors.append(errorMsg+SEMI_COLON);
					}
				}else{
					configError = true;
				}
			}else{
				configError = true;
			}
		}
		
		// Configuration problems are reported here.
		if(configError){
			Exception nfe = new IllegalStateException();
			List<Object> err = new ArrayList<Object>();
			err.add(ATTR_DATE_FIELD_PAIRS);	  
			super.throwException(getGoodActionAttribute(ATTR_ERROR_ATTRIBUTE_INCORRECT), err, nfe, _session);
		}

		// if there were any errors, we compile these into one message and throw to the UI where the user can fix multiple errors at once
		if(errors.length() > 0){
			String msg = errors.toString();
			List<Object> args = new ArrayList<Object>();
			args.add(msg);

			// Every message collected above is joined with semicolons and passed as the single
			// argument of the combined error message.
			super.throwException(getGoodActionAttribute(ATTR_MULTIPLE_VALIDATION_ERRORS_MESSAGE_KEY), args, new IllegalAccessException(msg), _session);
		}
		logger.debug(" === EXITING validateResource: " + resource.getName(false));
	}

	/**
	 * Returns a message when the first date is later than the second, and null otherwise. Pairs
	 * with a non-date field or an empty value are not checked.
	 */
	private String checkDateField(Resource resource, String dateField, String compareField, String applicationTextKey) throws Exception{
		Property dateProperty = ObjectPropertyUtil.findPropertyByPath(dateField, resource, _session);
		Property compProperty = ObjectPropertyUtil.findPropertyByPath(compareField, resource, _session);

		// If either field is not a Date (data type 4), ignore
		// If either value is null, don't check so ignore also.
		// Turning into date time will allow for consideration of time as well.
		if(dateProperty.getPropertyType().getDataType() == 4 && dateProperty.getValue() != null
				&& compProperty.getPropertyType().getDataType() == 4 && compProperty.getValue() != null){
			// Full timestamps are compared, so two values on the same day are still ordered by
			// their time.
			Date firstDate = new Date(((Timestamp)dateProperty.getValue()).getTime());
			Date secondDate = new Date(((Timestamp)compProperty.getValue()).getTime());

			// If the Date Field for the resource is AFTER the compare field, we will report an error.
			if(firstDate.after(secondDate)){
				String translatedString = TriggerUtility.getTranslatedMessageString(applicationTextKey, _session);

				// Placeholder {0} takes the second field's name and {1} the first's, so the
				// message template has to name them in that order.
				translatedString = translatedString.replaceFirst("[{]0[}]", TriggerUtility.translatePropertyName(compProperty,_session));
				translatedString = translatedString.replaceFirst("[{]1[}]", TriggerUtility.translatePropertyName(dateProperty,_session));

				return translatedString;
			}
		}
		return null;
	}

	/**
	 * A failed email is logged and never stops the trigger, so the status changes are still saved.
	 */
	private void sendEmailNotification(String owner, Resource resource, String subjectKey, String contentKey){
		try{
			if(isGood(owner) && resource != null){
				NotificationUtil notificationUtil = new NotificationUtil(_session);
				Map<String,ArrayList<Map<String,Resource>>> actorContent = notificationUtil.addActorContent(owner,resource,"LossEvent");
				ArrayList<EmailProperty> emailProps = notificationUtil.createEmailPropsForEmail(actorContent, getGoodActionAttribute(contentKey),getGoodActionAttribute(subjectKey));

				notificationUtil.sendEmails(emailProps);
			}
		}catch(Exception e){
			logger.error("Error sending an email notification: " + e.getMessage());
		}
	}
}
