/*
 * Extends a KPI lifecycle trigger so that, when the source resource's "Trigger Run" property is
 * exactly "Yes", the parent class's processing runs first. After that, numbered conditions from
 * the action attributes are tested against the freshly reloaded resource. The first condition
 * whose comma-separated field checks all pass selects a comma-separated list of
 * bundle.property=value updates. Those updates are written to the resource inside a
 * checkout/checkin, and then to its first associated resource of a configured content type.
 * populateConditionValueMap must run before checkConditions and updateFields, because both read
 * the conditions list and the map it rebuilds.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.ResourceUtils;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSummary;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class KPILifeCycleTriggerAction extends KPIObjectLifeCycleTriggerAction {

	private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
	/**
	 * Used as prefixes with a counter starting at 1, so "condition.fields.status.1" is paired with
	 * "update.fields.status.1", then 2 with 2, and so on.
	 */
	private static final String ATTR_CONDITIONS_STATUS = "condition.fields.status.";
	private static final String ATTR_FIELDS_UPDATE = "update.fields.status.";

	/**
	 * Keyed by the full condition string. Two identical condition attributes therefore share one
	 * entry, and the later update list replaces the earlier one. The list below keeps the
	 * evaluation order.
	 */
	Map<String, String> conditionStatusUpdateValueMap = null;

	List<String> conditions = null;

	private static final String TRIGGER_RUN_FIELD = "OPSS-KPIVal.Trigger Run";
	private static final String TRIGGER_RUN_VALUE = "Yes";

	private static final String ATTR_ASSOCIATED_CONTENT_TYPE = "associated.content.type";
	private static final String ATTR_TOP_DOWN = "top.down";
	private static final String ATTR_PRIMARY_ASSOCIATIONS = "use.primary.associations";
	private static final String FALSE = "false";

	public KPILifeCycleTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
	}

	/**
	 * Only the first resource in the list is tested for the run flag and updated afterwards.
	 */
	protected void processResources(List<Resource> resources) throws Exception {
		Resource srcResource = resources.get(0);

		String triggerRunPropertyValue = getPropertyValue(srcResource, TRIGGER_RUN_FIELD);
		logger.debug("KPILifeCycleTrigger trigger run property value: " + triggerRunPropertyValue);
		// The comparison is case-sensitive, so "yes" skips all processing, including the parent
		// class's.
		if (triggerRunPropertyValue != null && triggerRunPropertyValue.equals(TRIGGER_RUN_VALUE)) {
			super.processResources(resources);
			logger.debug("Updated the values from KPILifeCycleTrigger");
			// Read again, so the conditions below see the values the parent class has just set.
			srcResource = getOpenpagesSession().getRepositoryService().getResource(srcResource.getResourceId());

			String validCondition = null;
			logger.debug("Step 0: :" + srcResource.getProperty("OPSS-KPI-Shared", "Collection Status"));

			// Step 1: populate maps
			populateConditionValueMap();
			logger.debug("Step 2: Populate conditions ");

			// Step 2: check conditions
			validCondition = checkConditions(srcResource);
			logger.debug("Step 3: valid condition is :" + validCondition);

			// Null means no configured condition passed, or none was configured, and nothing is
			// written.
			if (validCondition != null) {

				// Step:3 If condition check passes then update the status
				updateResource(srcResource, validCondition);

				// Update parent
				updateParentCollectionStatus(srcResource, validCondition);
			}
			logger.debug("Step 3: valid condition is :" + srcResource.getProperty("OPSS-KPI-Shared", "Collection Status"));
		}
	}

	/**
	 * Returns the first condition, in attribute number order, whose every field check passes. For
	 * example, with conditions "A=1,B" and "A=2" on a resource where A is 2, the first stops at
	 * "A=1", and the second passes and is returned.
	 */
	private String checkConditions(Resource srcResource) throws Exception {
		String condition = null;
		boolean conditionCheck = false;
		Iterator<String> iterator = conditions.iterator();
		while (iterator.hasNext()) {
			condition = (String) iterator.next();
			logger.debug("condition checking for " + condition);

			String[] fieldChecks = condition.split("\\,");
			if (fieldChecks != null && fieldChecks.length > 0) {
				for (String fieldCheck : fieldChecks) {
					logger.debug("checking field " + fieldCheck);
					conditionCheck = checkFieldCondition(srcResource, fieldCheck);
					if (!conditionCheck) {
						logger.debug("condition failed " + fieldCheck);
						break;
					}
				}
			}
			if (conditionCheck) {
				logger.debug("condition check passed for this condition " + condition);
				break;
			}
		}
		// Covers an empty conditions list and the case where every condition failed, where
		// condition would otherwise still hold the last string tried.
		if (!conditionCheck) {
			condition = null;
		}

		return condition;
	}

	/**
	 * A check written as "name=value" passes only on exact, case-sensitive equality. A bare "name"
	 * passes when the property holds a value that StringUtil.isGood accepts. String.split drops
	 * trailing empty strings, so "name=" behaves like a bare "name". For "X=a=b", only "a" is
	 * compared.
	 */
	private boolean checkFieldCondition(Resource srcResource, String fieldCheck) throws Exception {
		logger.debug("checking condition " + fieldCheck);
		String fieldValue = null;
		String[] fieldNameValues = fieldCheck.split("\\=");
		String fieldName = fieldNameValues[0];
		if (fieldNameValues.length > 1) {
			fieldValue = fieldNameValues[1];
		}

		logger.debug("checking fieldName " + fieldName);
		logger.debug("checking fieldValue " + fieldValue);

		String propValue = getPropertyValue(srcResource, fieldName);

		if (StringUtil.isGood(fieldValue)) {
			if (propValue != null && propValue.equals(fieldValue)) {
				return true;
			}
		} else if (StringUtil.isGood(propValue)) {
			return true;
		}

		return false;
	}

	private String getPropertyValue(Resource srcResource, String fieldName) throws Exception {
		String propValue = ResourceUtils.getPropertyValue(srcResource, fieldName);
		return propValue;
	}

	/**
	 * Reads attribute pairs numbered from 1 upward and stops at the first number whose condition
	 * attribute is not good. With 1, 2 and 4 configured, 4 is never read.
	 */
	private void populateConditionValueMap() throws Exception {

		try {
			// New collections on every call, so entries from an earlier run do not accumulate.
			conditionStatusUpdateValueMap = new HashMap<String, String>();
			conditions = new ArrayList<String>();

			String conditionsAttr = null;
			String statusUpdateFieldValAttr = null;

			String conditionsAttrVal = null;
			String statusUpdateFieldVal = null;

			int incValue = 1;
			boolean endOfUpdate = false;

			while (!endOfUpdate) {
				conditionsAttr = ATTR_CONDITIONS_STATUS + incValue;
				statusUpdateFieldValAttr = ATTR_FIELDS_UPDATE + incValue;
				logger.debug("getActionAttribute(conditionsAttr) '" + getActionAttribute(conditionsAttr));
				logger.debug("getActionAttribute(statusUpdateFieldValAttr) '" + getActionAttribute(statusUpdateFieldValAttr));

				if (isGood((String)getActionAttribute(conditionsAttr))) {

					conditionsAttrVal = getGoodActionAttribute(conditionsAttr);
					statusUpdateFieldVal = getGoodActionAttribute(statusUpdateFieldValAttr);
					conditions.add(conditionsAttrVal);
					conditionStatusUpdateValueMap.put(conditionsAttrVal, statusUpdateFieldVal);

					logger.debug("putting map key:'" + conditionsAttrVal + "' value:'" + statusUpdateFieldVal + "'");
					incValue++;
				} else {
					endOfUpdate = true;
				}
			}
		} catch (Exception e) {
			logger.error("Exception occured " + e);
			throw e;
		}
	}

	/**
	 * Each entry has the form "Bundle.Property=value". For example, "OPSS-KPI-Shared.Collection
	 * Status=Collected" gives bundle "OPSS-KPI-Shared", property "Collection Status" and value
	 * "Collected". An entry without "=" passes a null value.
	 */
	private void updateFields(Resource srcResource, String validCondition) throws Exception {
		logger.debug("updateFields for " + validCondition);
		String fieldsToUpdate = conditionStatusUpdateValueMap.get(validCondition);
		logger.debug("fieldsToUpdate " + fieldsToUpdate);

		String fieldValue = null;

		if (fieldsToUpdate != null) {
			String[] fields = fieldsToUpdate.split("\\,");
			if (fields != null && fields.length > 0) {
				for (String fieldUpdate : fields) {
					fieldValue = null;
					logger.debug("fieldUpdate : " + fieldUpdate);
					String[] fieldNameValue = fieldUpdate.split("\\=");
					logger.debug("fieldNameValue " + fieldNameValue.length);
					String fieldName = fieldNameValue[0];

					if (fieldNameValue.length > 1) {
						fieldValue = fieldNameValue[1];
					}
					logger.debug(" fieldName " + fieldName);
					logger.debug(" fieldValue " + fieldValue);

					// bundle and propertyname

					String[] fieldDef = fieldName.split("\\.");

					// The bundle is looked up on the latest version. When the bundle is absent,
					// only this field is skipped and the remaining entries are still applied.
					if (srcResource.getLatestVersion().getBundle(getOpenpagesSession().getMetaDataService().getBundleTypeId(fieldDef[0])) != null) {

						ResourceUtils.updateResourceProperty(srcResource, fieldDef[0], fieldDef[1], fieldValue, getOpenpagesSession());
						logger.debug("updated " + fieldValue);
					} else {
						logger.debug("Field not updated. Since " + fieldDef[1] + "property of bundle " + fieldDef[0] + "is not valid for Resource "
								+ srcResource.getName());
					}
				}
			}
		}
		logger.debug("end  updateFields " + fieldsToUpdate);
	}

	/**
	 * Writes happen on the checked-out copy and are checked in with a zero-length stream. Any
	 * failure is handed to throwException with the unknown-error key.
	 */
	private Resource updateResource(Resource srcResource, String validCondition) throws Exception {

		OpenpagesSession opSession = getOpenpagesSession();
		RepositoryService rs = opSession.getRepositoryService();
		Resource checkedOutChild = null;

		try {

			checkedOutChild = rs.checkoutFile(srcResource.getResourceId());

			updateFields(checkedOutChild, validCondition);

			rs.checkinFile(checkedOutChild, new ByteArrayInputStream(new byte[0]));

		} catch (Throwable t) {
			throwException("com.prilaro.trigger.unknown.error", new ArrayList<String>(), t, opSession);
		} finally {
			// Re-reads the resource to learn whether it is still checked out. After a successful
			// checkin it is not, so the cancel only runs when the checkout is left open.
			if (checkedOutChild != null && rs.getResource(checkedOutChild.getResourceId()).getCheckedOut()) {
				rs.cancelFileCheckout(checkedOutChild.getResourceId());
			}
		}

		return checkedOutChild;
	}

	/**
	 * Only the first associated resource is updated, with the same condition's field values; with
	 * an empty association list no parent is updated.
	 */
	private void updateParentCollectionStatus(Resource child, String validCondition) throws Exception {
		String targetContentType = getGoodActionAttribute(ATTR_ASSOCIATED_CONTENT_TYPE);
		String topDownString = getGoodActionAttribute(ATTR_TOP_DOWN);
		String usePrimaryString = getGoodActionAttribute(ATTR_PRIMARY_ASSOCIATIONS);

		// Only a case-insensitive "false" turns these off. Any other text, such as "no", keeps the
		// default of true.
		boolean topDown = true;
		if (topDownString.equalsIgnoreCase(FALSE)) {
			topDown = false;
		}

		boolean usePrimary = true;
		if (usePrimaryString.equalsIgnoreCase(FALSE)) {
			usePrimary = false;
		}

		ResourceId resourceId = child.getResourceId();
		List<ResourceSummary> associatedResources = getAssociations(resourceId, child.getContentTypeId(), targetContentType, topDown, usePrimary);
		if (associatedResources.isEmpty()) {
			logger.debug("No associated resource of type " + targetContentType + " for " + child.getName());
			return;
		}
		// The summary is resolved to a full resource, and updateResource then checks it out by its
		// id with the same condition.
		Resource parent = getResource(associatedResources.get(0).getResourceId());
		updateResource(parent, validCondition);
	}
}
