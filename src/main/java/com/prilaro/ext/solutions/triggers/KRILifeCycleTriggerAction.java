/*
 * When a KRI value's trigger run field is "Yes", runs the parent lifecycle action, reads the
 * resource again, then finds the first configured condition it meets and writes that condition's
 * field updates to the resource and to its first associated resource of a configured type.
 * Conditions and their updates come from numbered trigger attributes, rebuilt into two instance
 * fields on each run, so populateConditionValueMap must run before checkConditions and
 * updateFields. Each write goes through checkout, field update and check-in, with the checkout
 * cancelled in finally if it is still open.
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

/**
 * class for kri collection trigger
 *
 */
public class KRILifeCycleTriggerAction extends KRIObjectLifeCycleTriggerAction {

    private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
    /**
     * Condition attributes are numbered from 1 (condition.fields.status.1, .2, ...), and reading
     * stops at the first number that has no condition.
     */
    private static final String ATTR_CONDITIONS_STATUS = "condition.fields.status.";
    /**
     * Update attributes use the same number as the condition they belong to, so
     * update.fields.status.2 holds the writes for condition 2.
     */
    private static final String ATTR_FIELDS_UPDATE = "update.fields.status.";
    /**
     * Keyed by the condition text, so two numbered conditions with identical text share one entry
     * and the later update list replaces the earlier one.
     */
    Map<String, String> conditionStatusUpdateValueMap = null;
    /**
     * List order is the attribute number order, which is the priority order used by
     * checkConditions.
     */
    List<String> conditions = null;

    private static final String TRIGGER_RUN_FIELD = "OPSS-KRIVal.Trigger Run";
    private static final String TRIGGER_RUN_VALUE = "Yes";

    private static final String ATTR_ASSOCIATED_CONTENT_TYPE = "associated.content.type";
    private static final String ATTR_TOP_DOWN = "top.down";
    private static final String ATTR_PRIMARY_ASSOCIATIONS = "use.primary.associations";
    private static final String FALSE = "false";

    public KRILifeCycleTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
        super(session, triggerAttributes);
    }

    @Override
    protected void processResources(List<Resource> resources) throws Exception {
        // Only the first resource in the list is examined and updated.
        Resource srcResource = resources.get(0);

        // Retrieve Trigger Run field value
        String triggerRunPropertyValue = getPropertyValue(srcResource, TRIGGER_RUN_FIELD);
        logger.debug("KRILifeCycleTrigger trigger run property value: " + triggerRunPropertyValue);

        //Only process if the new value is 'Yes'
        if (triggerRunPropertyValue != null && triggerRunPropertyValue.equals(TRIGGER_RUN_VALUE)) {
            // The parent class runs first, and the resource is read again, so the conditions
            // below see the values it has already set.
            super.processResources(resources);
            srcResource = getOpenpagesSession().getRepositoryService().getResource(srcResource.getResourceId());
            logger.debug("Updated the values from KRILifeCycleTrigger");
            String validCondition = null;
            // Step 0 : log the collection status
            logger.debug("Step 0: :" + srcResource.getProperty("OPSS-KRI-Shared", "Collection Status"));
            // Rebuilt on every run, so the condition and update lists always reflect the current
            // trigger attributes.
            populateConditionValueMap();
            /* 
             * Step 2: Populate conditions 
             * Conditions must be kept in the trigger attributes in the order of
             * priority. First condition which is satisfied would be executed
             * and rest would be ignored.
             */
            logger.debug("Step 2: Populate conditions ");
            // Null when no condition matches, in which case nothing is written to the resource or
            // its parent.
            validCondition = checkConditions(srcResource);
            logger.debug("Step 3: valid condition is :" + validCondition);
            if (validCondition != null) {
                // The child is written first, then the same condition's update list is applied to
                // the associated parent.
                updateResource(srcResource, validCondition);
                //Update Parent
                updateParentCollectionStatus(srcResource, validCondition);
            }
            logger.debug("Step 3: valid condition is :" + srcResource.getProperty("OPSS-KRI-Shared", "Collection Status"));
        }
    }

    /**
     * Conditions are tried in priority order; each is a comma-separated list of field checks that
     * must all pass, and the first fully passing condition is returned. For example "A.x=Open,A.y"
     * passes only when A.x equals Open and A.y has a value; if A.x fails, A.y is not checked.
     */
    private String checkConditions(Resource srcResource) throws Exception {
        String condition = null;
        boolean conditionCheck = false;
        Iterator<String> iterator = conditions.iterator();
        while (iterator.hasNext()) {
            condition = iterator.next();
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
            //check if condition passed after checking individual fields
            if (conditionCheck) {
                logger.debug("condition check passed for this condition " + condition);
                return condition;
            }
        }
        return null;
    }

    /**
     * A check of the form name=value needs an exact, case-sensitive match; a bare name needs the
     * property to have a value. A check such as "A.b=" splits to just ["A.b"] because split drops
     * trailing empty strings, so it acts as a presence check.
     */
    private boolean checkFieldCondition(Resource srcResource, String fieldCheck) throws Exception {
        //get field and field value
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

        //check value if provided
        if (StringUtil.isGood(fieldValue)) {
            if (propValue != null && propValue.equals(fieldValue)) {
                return true;
            }
        } else {
            if (StringUtil.isGood(propValue)) {
                return true;
            }
        }
        return false;
    }

    private String getPropertyValue(Resource srcResource, String fieldName) throws Exception {

        String propValue = ResourceUtils.getPropertyValue(srcResource, fieldName);
        return propValue;
    }

    /**
     * Fills the condition list and the condition-to-update map, walking attribute numbers 1, 2,
     * 3... until a condition attribute is missing, so a gap in numbering hides every later
     * condition.
     */
    private void populateConditionValueMap() throws Exception {
        try {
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
                if (isGood((String) getActionAttribute(conditionsAttr))) {
                    conditionsAttrVal = getGoodActionAttribute(conditionsAttr);
                    // The update attribute with the same number is read for each condition found;
                    // this getter's handling of a missing value decides what updateFields later
                    // receives.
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
            // The exception is logged and rethrown, so a configuration error stops processing
            // before any condition is checked.
            throw e;
        }
    }

    /**
     * Applies the update list mapped to the chosen condition, written as "Bundle.Property=Value"
     * pairs separated by commas. For example "OPSS-KRI-Shared.Collection Status=Collected" sets
     * the property Collection Status in bundle OPSS-KRI-Shared to Collected; a pair without "="
     * writes a null value.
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
                    // Only the first two dot-separated parts are used as bundle type and property
                    // name.
                    String[] fieldDef = fieldName.split("\\.");
                    // A property is written only when the resource's latest version has a bundle
                    // of that type, so the same update list can be used on child and parent even
                    // if one of them lacks some bundles.
                    if (srcResource.getLatestVersion().getBundle(getOpenpagesSession().getMetaDataService().getBundleTypeId(fieldDef[0])) != null) {
                        ResourceUtils.updateResourceProperty(srcResource, fieldDef[0], fieldDef[1], fieldValue, getOpenpagesSession());
                        logger.debug("updated " + fieldValue);
                    } else {
                        logger.debug("Field not updated. Since " + fieldDef[1] + "property of bundle " + fieldDef[0] + "is not valid for Resource " +
                                srcResource.getName());
                    }
                }
            }
        }
        logger.debug("end  updateFields " + fieldsToUpdate);
    }

    /**
     * Checks the resource out by id, updates fields on the checked-out copy, and checks it in with
     * an empty content stream, so only properties change. Any Throwable is passed to
     * throwException with the unknown-error key. Returns the checked-out copy, or null if checkout
     * did not succeed.
     */
    private Resource updateResource(Resource srcResource, String validCondition) throws Exception {
        OpenpagesSession opSession = getOpenpagesSession();
        RepositoryService rs = opSession.getRepositoryService();
        Resource checkedOutChild = null;
        try {
            checkedOutChild = rs.checkoutFile(srcResource.getResourceId());
            // Update Child Field
            updateFields(checkedOutChild, validCondition);
            // Perform Check In
            rs.checkinFile(checkedOutChild, new ByteArrayInputStream(new byte[0]));
        } catch (Throwable t) {
            throwException("com.prilaro.trigger.unknown.error", new ArrayList<>(), t, opSession);
        } finally {
            // The resource is re-read so the checkout is cancelled only when it is still checked
            // out, such as after a failure between checkout and check-in.
            if (checkedOutChild != null && rs.getResource(checkedOutChild.getResourceId()).getCheckedOut()) {
                rs.cancelFileCheckout(checkedOutChild.getResourceId());
            }
        }
        return checkedOutChild;
    }

    /**
     * Finds resources of the configured content type associated with the child and applies the
     * same condition's updates to the first one returned; other associated resources are not
     * changed.
     */
    private void updateParentCollectionStatus(Resource child, String validCondition) throws Exception {
        String targetContentType = getGoodActionAttribute(ATTR_ASSOCIATED_CONTENT_TYPE);
        String topDownString = getGoodActionAttribute(ATTR_TOP_DOWN);
        String usePrimaryString = getGoodActionAttribute(ATTR_PRIMARY_ASSOCIATIONS);
        // Set default values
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
        // With no associated resource of the target type, only the child keeps the update.
        if (associatedResources.isEmpty()) {
            logger.debug("No associated resource of type " + targetContentType + " for " + child.getName());
            return;
        }
        /*  Get Parent from the first associated object */
        Resource parent = getResource(associatedResources.get(0).getResourceId());
        updateResource(parent, validCondition);
    }
}
