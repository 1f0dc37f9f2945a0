/*
 * Decides whether a property-change trigger applies to a non-folder object by adding value checks
 * on top of the inherited change detection. isApplicable first requires the parent class to apply.
 * It then requires some configured field to contain some configured value, then optionally repeats
 * that test with the static field and value lists, and finally optionally requires a user field to
 * equal the session user name. Every field lookup goes through getPropertyValueAsString, which
 * turns a Bundle.Property path into a string.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.DetectPropertyChangeTrigger;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.ext.solutions.common.LoggerUtil;
import com.prilaro.ext.solutions.common.ResourceUtilsHelpers;
import com.prilaro.sdk.OpenpagesServiceException;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.OpenpagesSessionException;
import com.prilaro.sdk.cache.CacheException;
import com.prilaro.sdk.metadata.BundleTypeId;
import com.prilaro.sdk.metadata.BundleTypeNotFoundException;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.metadata.PropertyTypeNotFoundException;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.TriggerException;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Trigger is use set trigger on specific field if it has set value 
 * 
 * 
 * <table border="1">
 * <tr><th>Parameter</th><th>Required</th><th>Example</th></tr>
 * <tr><td>fields</td><td>yes</td><td>Policy.Policy Category</td></tr>
 * <tr><td>values</td><td>yes</td><td>Employee Handbook</td></tr>
 * <tr><td>static.fields</td><td>no</td><td> policy.policy application</td></tr>
 * <tr><td>static.values</td><td>no</td><td></td></tr>
 * </table>
 * 
 * 
 * This trigger will detect if the specified value matches in list of values 
 */
public class DetectPropertyChangeToValueTrigger extends DetectPropertyChangeTrigger {


    private static final Logger logger = LoggerUtil
            .getLogger(DetectPropertyChangeToValueTrigger.class);

    /**
     * Attribute names read by isApplicable; the primary field list is read through the literal
     * "fields" rather than a constant.
     */
    public static final String ATTR_VALUES = "values";
    public static final String ATTR_STATIC_FIELDS = "static.fields";
    public static final String ATTR_STATIC_VALUES = "static.values";
    public static final String ATTR_USER_FIELD = "user.field";


    public DetectPropertyChangeToValueTrigger(Map<String, Object> triggerAttributes) throws TriggerException {
        super(triggerAttributes);
    }

    @Override
    public boolean isApplicable(OpenpagesSession session, Resource resource) {

        logger.debug("Entered DetectPropertyChangeToValueTrigger isApplicable field : "
                + getGoodTriggerAttribute("fields") + "=" + getGoodTriggerAttribute("values"));
        try {
            boolean hasValue = false;
        	// Folders are never applicable, so hasValue stays false and no attribute is read.
        	if(resource.getIsFolder()){
                hasValue = false;
          } else {
        	logger.debug("Else : "+hasValue);
            // The inherited change detection must pass before any value check runs; if it fails,
            // hasValue stays false.
            boolean isapplicable = super.isApplicable(session, resource);
            logger.debug("super isApplicable " + isapplicable);
            if(isapplicable) {
                hasValue  = checkFieldValues(session, ATTR_VALUES, "fields",  resource);
                // The static check runs only when the first check matched and static.values is
                // set. It replaces hasValue, so both checks must match, and static.fields is then
                // required.
                if(hasValue && isGood((String)getTriggerAttribute(ATTR_STATIC_VALUES))) { 
                        hasValue = checkFieldValues(session, ATTR_STATIC_VALUES, ATTR_STATIC_FIELDS,  resource);  
                }
                // The user field must hold the current user's name, compared case-insensitively; a
                // null property string makes equalsIgnoreCase return false rather than fail.
                if(hasValue && isGood((String)getTriggerAttribute(ATTR_USER_FIELD))) {
                    String propVal = getPropertyValueAsString(session, getGoodTriggerAttribute(ATTR_USER_FIELD), resource);
                    hasValue = session.getInfo().getUserName().equalsIgnoreCase(propVal);
                }
            }
          }
            
            logger.debug("Exit DetectPropertyChangeToValueTrigger isApplicable " + hasValue);
            return hasValue;
        }
        catch (Exception e) {
        	// Any failure, such as a missing required attribute or a malformed field path, is
        	// logged, and the trigger reports not applicable.
        	LoggerFactory.getLogger().error("Exception in DetectPropertyChangeToValueTrigger ", e);
        }
        return false;
    }

    /**
     * Returns true when at least one field's string value contains at least one listed value as a
     * substring. For example, values "Handbook,Manual" against a field holding "Employee Handbook"
     * match on "Handbook".
     */
    private boolean checkFieldValues(OpenpagesSession session, String values, String fields, Resource resource)
            throws Exception {

        boolean hasValue = false;

        String valuesAttribute = getGoodTriggerAttribute(values);
        // Entries are split on commas without trimming, so spaces around commas become part of
        // each value or path.
        String[] valueList = valuesAttribute.split(",");
        // Field paths whose values are checked
        String fieldsAttribute = getGoodTriggerAttribute(fields);
 
        String[] fieldList = fieldsAttribute.split(",");
        // The inner break only leaves the value loop; later fields are still read, but none can
        // reset hasValue to false.
        for (String fieldName : fieldList) {
            String propVal = getPropertyValueAsString(session, fieldName, resource);
            logger.debug("In checkFieldValues: propVal" + propVal );
            for (String value : valueList ) {
                if (propVal!=null && propVal.contains(value)) {
                    hasValue = true;
                    break;
                }
            }
        }
        logger.debug("In checkFieldValues: " + hasValue);
        return hasValue;
    }
    /**
     * Resolves a path such as "Policy.Policy Category" by using the text before the first dot as
     * the bundle type and the next part as the property type. Any further dot-separated parts are
     * ignored, and a path with no dot fails with an array index exception.
     */
    protected String getPropertyValueAsString(OpenpagesSession session, String fieldName, Resource resource) throws OpenpagesSessionException, OpenpagesServiceException, CacheException, BundleTypeNotFoundException, PropertyTypeNotFoundException {

        MetaDataService ms = session.getMetaDataService();
        String[] field = fieldName.split("\\.");
        BundleTypeId bundleType = ms.getBundleTypeId(field[0]);
        PropertyTypeId propType = ms.getPropertyTypeId(bundleType, field[1]);

        String srcValue = null;

        // Returns null when either id is null or the object has no such property.
        if (bundleType != null && propType != null) {

            // get a reference to the property on the object
            Property objectProperty = resource.getProperty(bundleType, propType);
            if (objectProperty != null) {
                // get the value of the property on the object
                Object value = objectProperty.getDerivedValue();

                // A property that exists but is blank yields an empty string, not null.
                if (value == null) {
                    value = "";
                }

                // Numbers are formatted with Double.toString, so 5 becomes "5.0", which matters
                // for substring matches against configured values.
                if (value instanceof Double) {
                    srcValue = Double.toString(((Double) value).doubleValue());
                } else if (value instanceof List) {
                    List<?> values = (List<?>) value;
                    srcValue = ResourceUtilsHelpers.getListOfNamesAsDelimtedString((List) values);
                } else {
                    srcValue = value.toString();
                }

            }
        }
        return srcValue;
    }
}
