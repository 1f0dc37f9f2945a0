/*
 * Resolves "Bundle.Field" names to display strings and writes strings back into resource
 * properties, following the same pattern as ResourceUtils. System Fields names are answered from
 * the resource itself; other names go to a locale-aware reader that maps enum numbers to labels,
 * reformats dates to "MMM dd, yyyy" and otherwise uses toString. Unlike ResourceUtils, the name
 * parts are not trimmed before lookup, there is no float formatting, no caller-chosen date
 * pattern, no enum-id lookup and no report rewriting. All members are static and share only a
 * logger obtained for ResourceUtils.class.
 */
package com.prilaro.ext.solutions.common;

import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.i18n.OpenpagesLocale;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class ResourceUtilsHelpers {

    private static final Logger logger = LoggerUtil.getLogger(ResourceUtils.class);

    /**
     * Like the ResourceUtils version it answers System Fields Name, Description and Location
     * directly, but it delegates other names to the locale overload with its fixed date pattern.
     */
    public static String getPropertyValue(Resource resource, String propertyNameStr, MetaDataService ms, OpenpagesLocale userLocale) throws Exception {
        String value = null;
        try {
            logger.debug("Entered  getPropertyValue : " + propertyNameStr);
            String[] bundlePropertyName = propertyNameStr.split("\\.");
            if (bundlePropertyName[0].equals("System Fields")) {
                if (bundlePropertyName[1].trim().equals("Name")) {
                    
                    return resource.getName();
                } else if (bundlePropertyName[1].trim().equals("Description")) {
                    return resource.getDescription();
                } else if (bundlePropertyName[1].trim().equals("Location")) {
                    
                    return getLocation(resource, ms);
                }
            }
            // The date pattern is fixed inside the three-argument overload, so callers cannot
            // choose it here.
            value = getPropertyValue(resource, propertyNameStr, userLocale);
        } catch (Exception e) {
            // Swallows every failure, so callers get null.
            logger.debug("Exception in ResourceUtils " + e);
            e.printStackTrace();
        }
        logger.debug("Exit  getPropertyValue : " + value);
        return value;

    }

    /**
     * The parts are used untrimmed, so "Risk. Status" looks up the property " Status".
     */
    public static String getPropertyValue(Resource resource, String propertyNameStr, OpenpagesLocale userLocale) throws Exception {
        logger.debug("Entered  getPropertyValue " + propertyNameStr);
        String[] bundlePropertyName = propertyNameStr.split("\\.");
        String propValue = null;
        try {
            Property property = resource.getProperty(bundlePropertyName[0], bundlePropertyName[1]);
            // Null property and null value both return null here, before any type handling.
            if (property == null || property.getValue() == null) {
                return null;
            }
            PropertyType propertyType = property.getPropertyType();
            if (propertyType.getDataType() == 7) {
                logger.debug("in propertyType ENUM_TYPE ");
                EnumType enumType = propertyType.getEnumType();

                Object propertyObjValue = property.getValue();
                // Enum values that are not Integers skip this branch and end at return null.
                if (propertyObjValue instanceof Integer) {
                    int value = (Integer) property.getValue();
                    EnumVal enumVal = enumType.getValueByValue(value);
                    propValue = enumVal.getName();
                    return propValue;
                }

            } else if (propertyType.getDataType() == 4) {
                logger.debug("in propertyType DATE ");
                Object value = property.getValue();
                if (value != null) {
                    propValue = value.toString();
                    // 12-hour hh pattern as in ResourceUtils; the formatters are local to each call.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS", userLocale.getJavaLocale());
                    SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy", userLocale.getJavaLocale());
                    logger.debug("in propertyType.getDataType() value " + value);
                    // A value whose text does not fit the parse pattern throws, is caught, and
                    // gives null.
                    Date dt = formatter.parse(propValue);
                    propValue = SIMPLE_DATE_FORMAT.format(dt);
                    return propValue;
                }
            } else {

                Object value = property.getValue();
                if (value != null) {
                    return value.toString();
                }
            }
        } catch (Exception e) {
            logger.error("Exception in getPropertyValue " + e.getMessage());
            e.printStackTrace();
        }
        logger.debug("Exit  getPropertyValue " + propertyNameStr);
        return null;
    }

    /**
     * There is no float branch, so floats come back through toString with full precision, e.g.
     * 3.14159 stays "3.14159".
     */
    public static String getPropertyValue(Resource resource, String propertyNameStr) throws Exception {
        logger.debug("Entered  getPropertyValue " + propertyNameStr);
        String[] bundlePropertyName = propertyNameStr.split("\\.");
        String propValue = null;
        try {
            Property property = resource.getProperty(bundlePropertyName[0], bundlePropertyName[1]);
            if (property == null) {
                logger.debug("property is null " + property);
                return null;
            }
            PropertyType propertyType = property.getPropertyType();
            // Integer enum values become labels; other enum values fall to toString below.
            if (propertyType.getDataType() == 7) {
                logger.debug("Data type ENUM ");
                EnumType enumType = propertyType.getEnumType();
                Object propertyObjValue = property.getValue();
                if (propertyObjValue instanceof Integer) {
                    int value = (Integer) property.getValue();
                    EnumVal enumVal = enumType.getValueByValue(value);
                    propValue = enumVal.getName();
                    return propValue;
                }
            }
            // Shared fallback for every type not returned above.
            Object value = property.getValue();
            if (value != null) {
                return value.toString();
            }
        } catch (Exception e) {
            logger.error("Exception in getPropertyValue " + e.getMessage());
            e.printStackTrace();
        }
        logger.debug("Exit  getPropertyValue null for: " + propertyNameStr);
        return null;
    }

    public static String getLocation(Resource resource, MetaDataService ms) throws Exception {

        String fullPath = resource.getFullPath();
        String rootFolderPath = ms.getContentType(resource.getContentTypeId()).getRootFolderPath();
        // Removes every occurrence of the root path string.
        String location = fullPath.replace(rootFolderPath, "");
        // Removes only the trailing name segment.
        if (location.endsWith(resource.getName())) {
            location = location.substring(0, location.length() - resource.getName().length());
        }
        logger.debug("location " + location);
        return location;
    }

    /**
     * No trimming and no catch, so a name with no dot throws ArrayIndexOutOfBoundsException.
     */
    public static Property getProperty(Resource resource, String propertyNameStr) {
        String[] bundlePropertyName = propertyNameStr.split("\\.");
        return resource.getProperty(bundlePropertyName[0], bundlePropertyName[1]);
    }

    /**
     * First exact, case-sensitive name match gives its number; the result is null for a type code
     * other than 7 or when no name matches.
     */
    public static Integer getEnumValueFromName(String value, Property property) {
        PropertyType pType = property.getPropertyType();
        int dataType = pType.getDataType();
        Integer selected = null;
        if (dataType == 7) {
            EnumType enumType = pType.getEnumType();
            ArrayList enumValList = enumType.getValues();
            for (int i = 0; i < enumValList.size(); i++) {
                EnumVal enumVal = (EnumVal) enumValList.get(i);
                if (enumVal.getName().equals(value)) {
                    selected = enumVal.getValue();
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * e.g. ["A", "B", "C"] gives "A, B, C"; null or empty gives "".
     */
    public static String getListOfNamesAsDelimtedString(List<String> srcEnumNames) {
        String srcValue = "";
        int cnt = 0;
        if (srcEnumNames != null) {
            for (String enumName : srcEnumNames) {

                if (cnt == 0) {
                    srcValue = enumName;
                } else {
                    srcValue += ", " + enumName;
                }
                cnt++;

            }
        }
        return srcValue;
    }

    /**
     * A missing property throws; otherwise the string is converted by the type code and written.
     */
    public static void updateResourceProperty(Resource resource, String bundleName, String propertyName, String newValue, OpenpagesSession _session) throws Exception {
        Property property = TriggerResourceUtil.getProperty(resource, bundleName, propertyName, _session);
        if (property == null) {
            throw new Exception("Property: " + bundleName + "." + propertyName + " New value " + newValue + " does not exist for resource:" + resource.getName());
        }
        PropertyType pType = property.getPropertyType();
        int dataType = pType.getDataType();
        // Code 4 takes the string as is, and a value StringUtil.isGood rejects clears the field.
        if (dataType == 4) {
            if (StringUtil.isGood(newValue)) {
                property.setValue(newValue);
            } else {
                property.setValue(null);
            }
        } else if (dataType == 7) {
            EnumType enumType = pType.getEnumType();
            ArrayList enumValList = enumType.getValues();
            Integer selected = null;
            for (int i = 0; i < enumValList.size(); i++) {
                EnumVal enumVal = (EnumVal) enumValList.get(i);
                // The first label equal to newValue supplies the number that is written.
                if (enumVal.getName().equals(newValue)) {
                    selected = enumVal.getValue();
                    property.setValue(selected);
                    logger.debug("property enum selected :" + selected);
                    break;
                }
            }
            // No matching label, null included, clears the enum field.
            if (selected == null) {
                logger.debug("property enum null :" + newValue);
                property.setValue(selected);
            }

        } else {
            // Other types receive the raw string.
            property.setValue(newValue);
        }

    }

}
