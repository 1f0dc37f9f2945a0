/*
 * Checks a scenario analysis resource on create or update once its status reads "Analysis
 * Complete". The checks cover required fields, status, the order of the start and finish dates,
 * and that bucket severity amounts strictly increase. Each failure goes to throwException with a
 * message key and a comma-joined list of field names. The resource, bucket count and collected
 * bucket amounts are shared through instance fields. validateAllFields must run first because it
 * sets definedBuckets and fills bucketValues, which validateBucketValues reads.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.ResourceUtils;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.i18n.I18NPropertyTypeString;
import com.prilaro.sdk.i18n.I18NService;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.i18n.OpenpagesLocale;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class ScenarioCompletionTriggerAction extends AbstractResourceTriggerAction {

	/**
	 * These are resolved in the constructor and used for localized property reads and field
	 * labels.
	 */
	private MetaDataService metaDataService;
	protected I18NService tService = null;
	protected OpenpagesLocale userLocale = null;
	protected LocaleId localeId = null;
	protected Resource _resource;
	
	/**
	 * Entries take the form "group.field", and the part after the dot is used as the field name in
	 * error lists. Indexes 0 and 1 are read as the start and finish dates.
	 */
	private static final String[] REQUIRED_FIELDS = new String[]{"OPSS-ScenAn.Start Date", "OPSS-ScenAn.Finish Date", "OPSS-ScenAn.Status", "OPSS-Shared-Basel.Risk Category"};
	/**
	 * Index i here and in FREQUENCY_VALUES describes bucket i+1. The ten entries bound how many
	 * buckets can be read.
	 */
	private static final String[] BUCKET_VALUES = new String[]{"OPSS-ScenAn.Bucket1 Sev", "OPSS-ScenAn.Bucket2 Sev", "OPSS-ScenAn.Bucket3 Sev", "OPSS-ScenAn.Bucket4 Sev", "OPSS-ScenAn.Bucket5 Sev", "OPSS-ScenAn.Bucket6 Sev", "OPSS-ScenAn.Bucket7 Sev", "OPSS-ScenAn.Bucket8 Sev", "OPSS-ScenAn.Bucket9 Sev", "OPSS-ScenAn.Bucket10 Sev"};
	private static final String[] FREQUENCY_VALUES = new String[]{"OPSS-ScenAn.Bucket1 Freq", "OPSS-ScenAn.Bucket2 Freq", "OPSS-ScenAn.Bucket3 Freq", "OPSS-ScenAn.Bucket4 Freq", "OPSS-ScenAn.Bucket5 Freq", "OPSS-ScenAn.Bucket6 Freq", "OPSS-ScenAn.Bucket7 Freq", "OPSS-ScenAn.Bucket8 Freq", "OPSS-ScenAn.Bucket9 Freq", "OPSS-ScenAn.Bucket10 Freq"};
	/**
	 * This has the form "property=required value" and is split on "=" where it is used.
	 */
	private static final String statusFields = "OPSS-ScenAn.Status=Analysis Complete"; 
	private static final String NUMBER_OF_BUCKETS = "OPSS-ScenAn.NumBuckets";
	
	/**
	 * These belong to each instance. The constructor creates the list, and
	 * validateAllFields sets the count.
	 */
	private List<Double> bucketValues;
	private int definedBuckets = 0;

	private static final Logger logger = LoggerUtilExtended.getLogger("helpers");
	/**
	 * Field initializers run after the parent constructor returns, so this getter is read once the
	 * session has been passed up.
	 */
	private final OpenpagesSession _session = this.getOpenpagesSession();
		
	private static final String VALIDATION_BUCKET_VALUES = "com.prilaro.orm.helper.scenariocompletion.validation.bucketvalues.error";
	private static final String VALIDATION_FIELDS = "com.prilaro.orm.helper.scenariocompletion.validation.missingfields.error";
	private static final String VALIDATION_STATUS = "com.prilaro.orm.helper.scenariocompletion.validation.status.error";
	private static final String VALIDATION_DATE = "com.prilaro.orm.helper.scenariocompletion.validation.date.error";
	
	public ScenarioCompletionTriggerAction(OpenpagesSession session,
			Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
		
		// If any lookup fails, the error is only logged, and the fields not yet assigned,
		// including bucketValues, remain null.
		try {
			
			metaDataService = _session.getMetaDataService();
			tService = _session.getI18NService();
			localeId = _session.getLocaleId();
			userLocale = tService.getLocale(this.localeId);
			bucketValues = new ArrayList<Double>();
		}
		catch(Exception e) {
			//Log error
			logger.error("Exception in initializing Scenario Completion Trigger Action" + e.getMessage());
		}
	}


	@Override
	protected void processResources(List<Resource> resources) throws Exception {
		try {
			
			// Only the first resource is examined. An empty list makes next() throw, which the
			// catch below logs and rethrows.
			Iterator<Resource> resourceItr = resources.iterator();
			Resource resource = resourceItr.next();
			_resource = resource;
			
			boolean validation = true;
			String operation = this.getContext().getOperation();
			
			if (operation.equals("update.object") || operation.equals("create.object")) {
				
				String []validStatus = null;
				
				// The split gives the property name at index 0 and the expected value at index 1.
				validStatus = statusFields.split("\\=");
				String statusPropValue = ResourceUtils.getPropertyValue(resource, validStatus[0]);
				String statusValue = validStatus[1];
				
				if(statusValue.equals(statusPropValue)) {
					
					// && stops at the first check that does not return. Each check returns true
					// when it returns normally.
					validation = validateAllFields() && validateStatus() && validateDates() && validateBucketValues();
				
				}
			}
		} catch (Exception e) {
			// The error is logged with its stack trace and then rethrown, so the caller still sees
			// the failure.
			logger.error("Error while in "+this.getClass().getName()+" : "+e.getMessage(), e);
			throw e;
		}
	}
	
	
	boolean validateStatus() throws Exception {
		
		String[] validateStatus = statusFields.split("\\=");
		String statusPropValue = ResourceUtils.getPropertyValue(_resource, validateStatus[0]);
		String statusValue = validateStatus[1];
		
		if(!(statusPropValue.equals(statusValue))){
			this.throwException(VALIDATION_STATUS, new ArrayList<Object>(), null, _session);
		}
	
		return true;
	}
	
	boolean validateBucketValues() throws Exception {
		
		// validate bucket values
		
		StringBuffer badParams = new StringBuffer();
		// max holds the highest current bucket seen so far. A bucket is flagged when it is not
		// above its predecessor or not above that maximum.
		double max = -1;
		
		// This compares adjacent pairs up to definedBuckets. For the values 10, 5 and 7, Bucket2
		// is flagged (5 ≤ 10) and Bucket3 is flagged (7 ≤ max 10).
		for (int i=0; i<(definedBuckets - 1); i++){
			
			Double currBucket =  (Double) bucketValues.get(i);
			Double nextBucket =  (Double) bucketValues.get(i + 1);
			
			if(currBucket > max) {
				max = currBucket;
			}
			
			if ((nextBucket.compareTo(currBucket) <= 0) || (nextBucket <= max)){
	            badParams.append(BUCKET_VALUES[i + 1].split("\\.")[1] + ", "); 
			}
		}
		
		if(badParams.length() != 0)
        {
			List<Object> badParamsList = new ArrayList<Object>();
			// Cutting at the last comma drops the trailing ", " appended after each name.
			badParamsList.add(badParams.substring(0, badParams.lastIndexOf(",")));
			this.throwException(VALIDATION_BUCKET_VALUES, badParamsList, null, _session);
        }
		
		return true;
	}
	
	boolean validateAllFields() throws Exception {
		
		StringBuffer badParams = new StringBuffer();
		// The bucket count is read as a localized string. When it is empty, the error names the
		// field by its localized singular label.
		String numBuckets = ResourceUtils.getPropertyValue(_resource, NUMBER_OF_BUCKETS, metaDataService, userLocale);

		String nonBucketRequiredFields = null;
		
		if(StringUtil.isGood(numBuckets)) {
			// Integer.parseInt throws NumberFormatException on non-numeric text.
			definedBuckets = Integer.parseInt(numBuckets);
		}
		else {
			List<Object> badParamsList = new ArrayList<Object>();
	        I18NPropertyTypeString fieldLabel = (I18NPropertyTypeString)_session.getI18NService().getObjectString(ResourceUtils.getProperty(_resource, NUMBER_OF_BUCKETS).getPropertyType().getPropertyTypeId(), userLocale.getLocaleId());
	        badParamsList.add(fieldLabel.getSingularLabel());
			throwException(VALIDATION_FIELDS, badParamsList, null, _session);
		}
		
		
		nonBucketRequiredFields = this.validateNonBucketRequiredFields();
		
		if(StringUtil.isGood(nonBucketRequiredFields)){
			badParams.append(nonBucketRequiredFields);
		}

		// Each defined bucket needs both a frequency and a severity base amount. Only buckets with
		// both are added to bucketValues.
		for (int i=0; i<definedBuckets; i++) {

			String propertyValueFreq = ResourceUtils.getPropertyValue(_resource, FREQUENCY_VALUES[i], metaDataService, userLocale);
			String []fieldsArrCurr = BUCKET_VALUES[i].split("\\.");
			Property currProp = _resource.getProperty(fieldsArrCurr[0], fieldsArrCurr[1]);
			// The severity field is cast to a currency property, and its base amount is the value
			// compared.
			CurrencyProperty cp = (CurrencyProperty) currProp;
			Property ba = cp.getBaseAmountProperty();
			Double currVal = (Double) ba.getValue();

			if ((propertyValueFreq == null) && (ba.getValue() == null)) {
				badParams.append(fieldsArrCurr[1] + ", ");			
				badParams.append(FREQUENCY_VALUES[i].split("\\.")[1] + ", ");
			}
			else if (ba.getValue() == null) {
				badParams.append(fieldsArrCurr[1] + ", ");			
			}
			else if (propertyValueFreq == null) {
				badParams.append(FREQUENCY_VALUES[i].split("\\.")[1] + ", ");
			}
			else {
				bucketValues.add(currVal);
			}

		}
		
		if(badParams.length() != 0) {
			List<Object> badParamsList = new ArrayList<Object>();
			badParamsList.add(badParams.substring(0, badParams.lastIndexOf(",")));
			this.throwException(VALIDATION_FIELDS, badParamsList, null, _session);
		}

		return true;
	}
	
	/**
	 * Returns the missing field names, each followed by ", ". For example, it returns "Status, "
	 * when only status is absent, and an empty string when all are present.
	 */
	String validateNonBucketRequiredFields() throws Exception {
		
		StringBuffer badParams = new StringBuffer();
		
		for (String field:REQUIRED_FIELDS) {
            
			String propertyValue = ResourceUtils.getPropertyValue(_resource, field, metaDataService, userLocale);

            if(!(StringUtil.isGood(propertyValue))) {
            	badParams.append(field.split("\\.")[1] + ", "); 
            }
        }
		
		return badParams.toString();
	}
	
	boolean validateDates() throws Exception {
		
		
		// Both dates are formatted with the numeric pattern "yyyyMMdd", so their text order is
		// their date order. The check is skipped unless both are present.
		String startDateValue = ResourceUtils.getPropertyValue(_resource, REQUIRED_FIELDS[0], userLocale, "yyyyMMdd");
		String endDateValue = ResourceUtils.getPropertyValue(_resource, REQUIRED_FIELDS[1], userLocale, "yyyyMMdd");
		
		if(StringUtil.isGood(startDateValue) && StringUtil.isGood(endDateValue)) {
		
			if(startDateValue.compareTo(endDateValue) > 0) {
				
				List<Object> badParamsList = new ArrayList<Object>();
				String startDate = REQUIRED_FIELDS[0].split("\\.")[1];
				String finishDate = REQUIRED_FIELDS[1].split("\\.")[1];
				// Both labels go into one parameter of the date error.
				badParamsList.add(startDate + ", " + finishDate);
				throwException(VALIDATION_DATE, badParamsList, null, _session);
			}
		}
		return true;
	}

}
