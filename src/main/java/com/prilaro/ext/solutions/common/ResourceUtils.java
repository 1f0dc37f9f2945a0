/*
 * Reads and writes fields of repository resources that are named by "Bundle.Field" strings,
 * turning stored values into display text and display text back into stored values. Each
 * getPropertyValue overload splits the name on dots, uses the first two parts to fetch the
 * Property, then branches on the property type's data-type code. Enum values are resolved against
 * the enum type's value list, dates are parsed and reformatted, and every other value goes through
 * toString. updateResourceProperty does the reverse: it turns a string into an enum number, a date
 * string, null or the raw string. The methods are static and share only the logger;
 * generateReportContent is a separate HTML rewrite.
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

public class ResourceUtils {

    private static final Logger logger = LoggerUtilExtended.getLogger("helpers");

    /**
     * Entry point that also serves the pseudo-bundle "System Fields" (Name, Description, Location)
     * straight from the resource and hands every other name to the date-aware overload.
     */
    public static String getPropertyValue(Resource resource, String propertyNameStr, MetaDataService ms,
            OpenpagesLocale userLocale) throws Exception {
        String value = null;
        try {
            logger.debug("Entered  getPropertyValue : " + propertyNameStr);
            String[] bundlePropertyName = propertyNameStr.split("\\.");
            // The bundle part is compared untrimmed while the field part is trimmed, so "System
            // Fields. Name" matches but " System Fields.Name" does not.
            if (bundlePropertyName[0].equals("System Fields")) {
                if (bundlePropertyName[1].trim().equals("Name")) {
                    // name of the resource
                    return resource.getName();
                } else if (bundlePropertyName[1].trim().equals("Description")) {
                    // description of the resource
                    return resource.getDescription();
                } else if (bundlePropertyName[1].trim().equals("Location")) {
                    // Location of the resource
                    return getLocation(resource, ms);
                }
            }
            // Dates come back in the fixed pattern "MMM dd, yyyy", that is, abbreviated month,
            // two-digit day, comma, four-digit year.
            value = getPropertyValue(resource, propertyNameStr, userLocale, "MMM dd, yyyy");
        } catch (Exception e) {
            logger.debug("Exception in ResourceUtils " + e);
            e.printStackTrace();
        }
        logger.debug("Exit  getPropertyValue : " + value);
        return value;
    }

    /**
     * getPropertyValue
     *
     * @param resource
     * @param propertyNameStr
     * @param userLocale
     * @param dateFormatExpected provide date format expected and the value of
     * date field will be returned in that format
     * @return
     * @throws Exception
     */
    public static String getPropertyValue(Resource resource, String propertyNameStr,
            OpenpagesLocale userLocale, String dateFormatExpected) throws Exception {
        logger.debug("Entered  getPropertyValue " + propertyNameStr);
        // For example "Risk.Status" gives ["Risk", "Status"]; a name with no dot makes the [1]
        // access below throw inside the try, so the method returns null.
        String[] bundlePropertyName = propertyNameStr.split("\\.");
        String propValue = null;
        try {
            Property property = resource.getProperty(bundlePropertyName[0].trim(), bundlePropertyName[1].trim());
            // A missing property and a null value are both handled here, so the value != null
            // checks further down always pass.
            if (property == null || property.getValue() == null) {
                logger.debug("No property with name " + propertyNameStr);
                return null;
            }
            PropertyType propertyType = property.getPropertyType();

            logger.debug("in propertyType getDataType " + propertyType.getDataType());

            // Code 7 is the branch the debug log labels ENUM_TYPE.
            if (propertyType.getDataType() == 7) {
                EnumType enumType = propertyType.getEnumType();

                Object propertyObjValue = property.getValue();

                logger.debug("in propertyType ENUM_TYPE " + propertyObjValue);

                // Only Integer-backed enum values are mapped; any other value type falls out of
                // the branch and reaches the final return null.
                if (propertyObjValue instanceof Integer) {
                    int value = (Integer) property.getValue();
                    // The stored number is looked up in the enum type, and the label of the
                    // matching entry is returned.
                    EnumVal enumVal = enumType.getValueByValue(value);
                    propValue = enumVal.getName();
                    return propValue;
                }

            } else if (propertyType.getDataType() == 4) {
                logger.debug("in propertyType DATE ");
                Object value = property.getValue();
                if (value != null) {
                    propValue = value.toString();
                    // The stored value's toString is read back with this pattern, where hh is the
                    // 12-hour field; both formatters use the user's Java locale, so month names
                    // follow it.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS", userLocale.getJavaLocale());
                    SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(dateFormatExpected, userLocale.getJavaLocale());
                    logger.debug("in propertyType.getDataType() value " + value);
                    // A string that does not fit the pattern throws ParseException, which is
                    // caught below and yields null.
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
            // Errors are logged and not rethrown, so every failure path returns null.
            logger.error("Exception in getPropertyValue " + e.getMessage());
            e.printStackTrace();
        }
        logger.debug("Exit  getPropertyValue " + propertyNameStr);
        return null;
    }

    /**
     * This overload takes no locale and does no up-front null-value check; dates fall through to
     * plain toString, and so do enum values that are not Integers.
     */
    public static String getPropertyValue(Resource resource, String propertyNameStr)
            throws Exception {
        logger.debug("Entered  getPropertyValue " + propertyNameStr);
        String[] bundlePropertyName = propertyNameStr.split("\\.");
        String propValue = null;
        try {
            Property property = resource.getProperty(bundlePropertyName[0].trim(), bundlePropertyName[1].trim());
            if (property == null) {
                logger.debug("property is null " + property);
                return null;
            }
            PropertyType propertyType = property.getPropertyType();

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
            } else if (propertyType.getDataType() == 2) {
                logger.debug("Data type FLOAT ");
                Object value = property.getValue();
                logger.debug("Data type FLOAT =" + value);
                if (value != null) {
                    String tempStr = String.format("%.2f", value);
                    logger.debug("tempStr =" + tempStr);
                    return tempStr;
                }
            }
            // Reached for all other types and for enum values that are not Integers.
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

    /**
     * Location is the full path with the type's root folder and the resource name removed, e.g.
     * "/Root/A/B/Doc" with root "/Root" and name "Doc" gives "/A/B/". Only the trailing name is
     * removed, so a folder containing the name stays whole.
     */
    public static String getLocation(Resource resource, MetaDataService ms) throws Exception {
        String fullPath = resource.getFullPath();
        String rootFolderPath = ms.getContentType(resource.getContentTypeId()).getRootFolderPath();
        // String.replace drops every occurrence of the root path, not only a leading one.
        String location = fullPath.replace(rootFolderPath, "");
        if (location.endsWith(resource.getName())) {
            location = location.substring(0, location.length() - resource.getName().length());
        }
        logger.debug("location " + location);
        return location;
    }

    /**
     * Trims both parts like the getters do, but does not catch anything, so a name without a dot
     * throws ArrayIndexOutOfBoundsException to the caller.
     */
    public static Property getProperty(Resource resource, String propertyNameStr) {
        String[] bundlePropertyName = propertyNameStr.split("\\.");
        return resource.getProperty(bundlePropertyName[0].trim(), bundlePropertyName[1].trim());
    }

    /**
     * Exact, case-sensitive name match and the first hit wins; with entries ("Open", 1) and
     * ("Closed", 2), "Closed" gives 2. It returns null when the type code is not 7 or when no name
     * matches.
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
     * Same lookup as getEnumValueFromName, but it returns the id of the matching enum-value
     * object, not its number.
     */
    public static Long getEnumValueIdFromName(String value, Property property) {
        PropertyType pType = property.getPropertyType();
        int dataType = pType.getDataType();
        Long selected = null;
        if (dataType == 7) {
            EnumType enumType = pType.getEnumType();
            ArrayList enumValList = enumType.getValues();
            for (int i = 0; i < enumValList.size(); i++) {
                EnumVal enumVal = (EnumVal) enumValList.get(i);
                if (enumVal.getName().equals(value)) {
                    selected = enumVal.getEnumValId().getId();
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * Joins with ", ", e.g. ["High", "Low"] gives "High, Low"; one element comes back as is, and
     * null or empty input gives "".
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
     * updateResourceProperty
     *
     * @param resource OPENPAGES RESOURCE
     * @param bundleName BUNDLE NAME
     * @param propertyName PROPERTY NAME
     * @param newValue NEW VALUE
     * @param _session OPENPAGES SESSION
     * @throws Exception
     */
    public static void updateResourceProperty(Resource resource, String bundleName,
            String propertyName, String newValue, OpenpagesSession _session) throws Exception {
        //get property using the name of the bundle and property
        Property property = TriggerResourceUtil.getProperty(resource, bundleName, propertyName,
                _session);
        // Unlike the getters, a missing property is an error here and nothing is written.
        if (property == null) {
            throw new Exception("Property: " + bundleName + "." + propertyName + " New value "
                    + newValue + " does not exist for resource:" + resource.getName());
        }

        PropertyType pType = property.getPropertyType();
        int dataType = pType.getDataType();

        // Code 4, the type the getters format as a date, receives the raw string; a value that
        // StringUtil.isGood rejects clears the field.
        if (dataType == 4) {
            if (com.prilaro.apps.common.util.StringUtil.isGood(newValue)) {
                property.setValue(newValue);
            } else {
                property.setValue(null);
            }

        } else if (dataType == 7) {
            // this is for enum
            EnumType enumType = pType.getEnumType();
            ArrayList enumValList = enumType.getValues();

            Integer selected = null;
            // Sets the field on the first case-sensitive name match and stops.
            for (int i = 0; i < enumValList.size(); i++) {
                EnumVal enumVal = (EnumVal) enumValList.get(i);
                if (enumVal.getName().equals(newValue)) {
                    selected = enumVal.getValue();
                    property.setValue(selected);
                    logger.debug("property enum selected :" + selected);
                    break;
                }
            }

            // A name that matches no entry, null included, clears the enum field instead of
            // keeping its old value.
            if (selected == null) {
                logger.debug("property enum null :" + newValue);
                property.setValue(selected);
            }

        } else {
            // All other types get the string unchanged.
            property.setValue(newValue);
        }

    }

    public static void updateResourceProperty(Resource resource, String propertyNameStr,
            String newValue,
            OpenpagesSession _session) throws Exception {
        logger.debug("Setting :" + propertyNameStr + " value :" + newValue);
        // The parts are not trimmed here, so spaces around the dot reach the bundle and property
        // lookup as they are.
        String[] bundlePropertyName = propertyNameStr.split("\\.");
        updateResourceProperty(resource, bundlePropertyName[0], bundlePropertyName[1], newValue,
                _session);

    }

    /**
     * Turns display text into the object a setter expects: an enum name becomes its Integer
     * number, or null if unknown, and any other type gets the string back unchanged.
     */
    public static Object getPropertyValueObject(PropertyType propertyType, String value) {
        Object returnValue = null;
        if (propertyType.getDataType() == 7) {
            EnumType enumType = propertyType.getEnumType();
            EnumVal enumVal = getEnumValForName(enumType, value);
            if (enumVal != null) {
                returnValue = enumVal.getValue();
            }
        } else {
            returnValue = value;
        }
        return returnValue;

    }

    /**
     * Calls equals on value, so value must be non-null; the found flag ends the loop at the first
     * match, and null is returned when nothing matches.
     */
    public static EnumVal getEnumValForName(EnumType enumType, String value) {
        ArrayList<EnumVal> enumValList = enumType.getValues();
        EnumVal returnVal = null;
        EnumVal enumVal = null;
        boolean found = false;
        for (int i = 0; i < enumValList.size() && !found; i++) {
            enumVal = enumValList.get(i);
            if (value.equals(enumVal.getName())) {
                returnVal = enumVal;
                found = true;
            }
        }
        return returnVal;
    }

    // Adds report CSS classes to the e-mail HTML and strips its style block
    public static String generateReportContent(String emailContent) {
        String reportContent = emailContent;
        // Every "<table " tag gets the summary class and a negative top margin; a bare "<table>"
        // with no space is left as it is.
        reportContent = reportContent.replace("<table ", "<table class=\"summarytable\" style=\"margin-top: -10px;\" ");
        reportContent = reportContent.replace("<th>", "<th class=\"subheading\">");
        // The lazy .*? stops at the first '>', so each whole opening tr tag is replaced and its
        // attributes are dropped, e.g. <tr style="x"> becomes <tr class="objectList">.
        reportContent = reportContent.replaceAll("\\<tr.*?>", "<tr class=\"objectList\">");
        // Only bare <td> tags, like bare <th> tags above, are rewritten; tags with attributes keep
        // no class.
        reportContent = reportContent.replace("<td>", "<td class=\"item\">");
        // Without DOTALL, '.' does not match line breaks, so the greedy pattern removes from the
        // first "<style" to the last "</style>" only within a single line.
        reportContent = reportContent.replaceAll("<style.*</style>", "");
        return reportContent;
    }

}
