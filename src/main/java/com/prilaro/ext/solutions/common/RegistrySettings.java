package com.prilaro.ext.solutions.common;

import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.aurora.util.ArgUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.registry.Registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

/**
 * Reads and provides access to a set of related administrative registry settings.
 * 
 */
public class RegistrySettings
{
    // Translated messages
    public static final String TXT_REGISTRY_MISSING_ENTRY = "pcm.policy.lock.trigger.registry.missing.entry";
    /**
     * These keys are passed to ExceptionUtil as the translation lookup for each error, alongside
     * the English text given at the call.
     */
    public static final String TXT_REGISTRY_INVALID_VALUE = "pcm.policy.lock.trigger.registry.invalid.value";
    public static final String TXT_REGISTRY_PROCESS_VALUE = "pcm.policy.lock.trigger.registry.process.value";
    public static final String TXT_MISSING_EQUALS = "pcm.policy.lock.trigger.registry.equals";
    public static final String TXT_MISSING_EQUALS_VALUE = "pcm.policy.lock.trigger.registry.equals.value";
    public static final String TXT_MISSING_EQUALS_BLANK = "pcm.policy.lock.trigger.registry.equals.blank";
    public static final String TXT_MISSING_FIELD_SPEC = "pcm.policy.lock.trigger.registry.fieldspec";
    public static final String TXT_FIELD_MISSING_DOT = "pcm.policy.lock.trigger.registry.field.dot";
    public static final String TXT_FIELD_MULTIPLE_DOT = "pcm.policy.lock.trigger.registry.field.mult.dot";

    // Paramater name strings for error messages
    protected static final String PARAM_NAME_SESSION = "session";
    protected static final String PARAM_NAME_REG_NAME = "registryEntryName";

    
    private String      _callerDesc = "RegistrySettings";
    private String[]    _registryPaths = null;
    /**
     * This holds only entries that exist and passed the empty-value check. getRegistryValue reads
     * only from this map, so every lookup returns null until retrieveRegistryEntries has run.
     */
    private Map<String, String> _registryEntriesMap = new HashMap<>();

    /**
     * Constructor. 
     * Stores the list of registry entry paths and the description 
     * of the caller for tracing.
     * @param registryPaths to be processed
     * @param callerDesc identifies the caller for error messages
    */
    public RegistrySettings(
        String[] registryPaths,
        String callerDesc)
    {
        // A null path array is rejected. A null callerDesc keeps the default description.
        ArgUtil.checkForNull(registryPaths, "registryPaths");
        _registryPaths = registryPaths;
        if (callerDesc != null){
            _callerDesc = callerDesc;
        }
    }

    /** 
     * Fetches each expected registry entry and saves it for later use.
     * @param allowMissingEntries When true, will not log missing entries as errors
     * @param allowEmptyValues When true, will not log empty values as errors
     * @return True if able to retrieve valid values for all specified registry entries.
     * @throws Exception if error occurs
     */
    public boolean retrieveRegistryEntries(
        boolean allowMissingEntries,
        boolean allowEmptyValues) throws Exception
    {
        // This stays true only if every path passed. The loop does not stop at the first failure,
        // so all problems are logged in one pass.
        boolean status = true;

        for (String registryPath : _registryPaths){
            // Missing entries are never stored, even when allowed, so later lookups see them as
            // null.
            if (! Registry.exists(registryPath)){
                if (! allowMissingEntries){
                    LoggerFactory.getLogger().error(_callerDesc + ": Missing registry entry: " + registryPath);
                    status = false;
                }
            } else {
                // The value is trimmed before the empty check, so a whitespace-only value counts
                // as empty. With allowEmptyValues true it is stored as ""; otherwise it is not
                // stored and later reads as missing.
                String value = Registry.getStringValue(registryPath, "").trim();
                if (("").equals(value) && (! allowEmptyValues)){
                    LoggerFactory.getLogger().error(_callerDesc + ": Empty registry value for: " + registryPath);
                    status = false;
                } else {
                    _registryEntriesMap.put(registryPath, value);
                }
            }
        }
        return status;
    }

    /** 
     * Fetches the value associated with the desired
     * Openpages admin registry entry.
     * @param name
     * @param throwIfMissing True to throw an exception if the registry entry is missing, 
     *      false to return null if missing
     * @param session
     * @return The associated registry value.
     * @throws Exception if error occurs
     */
    public String getRegistryValue(
        String name, 
        boolean throwIfMissing, 
        OpenpagesSession session) throws Exception
    {
        ArgUtil.checkForNull(name, PARAM_NAME_REG_NAME);
        ArgUtil.checkForNull(session, PARAM_NAME_SESSION);
        
        // The session is used only to build the error, not for the lookup.
        String value = _registryEntriesMap.get(name);
        if ((null == value) && throwIfMissing){
            ExceptionUtil.throwExceptionOneParam(TXT_REGISTRY_MISSING_ENTRY,
                _callerDesc + ": Missing the:",
                name,
                "registry setting.",
                session,
                null);
        }
        return value;
    }

    /** 
     * Fetches and parses an Openpages admin registry entry representing a list or map 
     * of field names and the value to test for that field. 
     * If the returned field map 
     * values already exists, appends a new value to the array list associated with 
     * that field.
     * @param registryEntryName Ex: PCM_Administration.Extensions.Import.GroupFieldsRequiredBeforeResolution
     * @param session
     * @param fieldArrayListMap Filled with a map of field name to array list of field values where any
     *      of those values matched the field value is applicable. 
     *      Ex: sdk.PCM_Policy.Name=P1003|sdk.PCM_Risk.Name=R1013
     * @return True once the registry value has been parsed.
     * @throws Exception Errors caused by error in the registry value has a more specific message.
     */
    public boolean getFieldListFromRegistry(
        String registryEntryName, 
        OpenpagesSession session, 
        Map<String, ArrayList<String>> fieldArrayListMap) throws Exception
    {
        ArgUtil.checkForNull(registryEntryName, PARAM_NAME_REG_NAME);
        ArgUtil.checkForNull(session, PARAM_NAME_SESSION);
        ArgUtil.checkForNull(fieldArrayListMap, "fieldArrayListMap");
        try {
            // Get the registry value, throw an exception if missing.
            String fieldListString = getRegistryValue(registryEntryName, true, session);
            // The separator is a regex, so the pipe must be escaped. An unescaped "|" matches the
            // empty string and splits between every character.
            parseFieldListString(fieldListString, "\\|", session, fieldArrayListMap);
        } catch(PatternSyntaxException e) {
            ExceptionUtil.throwExceptionOneParam(TXT_REGISTRY_PROCESS_VALUE,
                "getFieldListFromRegistry: An error occurred processing registry entry:",
                registryEntryName,
                "Error: " + e.getMessage(),
                session,
                e);
        } catch (Exception e) {
            // Any other failure is rethrown under the invalid-value key, with the original as the
            // cause. This includes the missing-entry error from getRegistryValue and the parse
            // errors.
            ExceptionUtil.throwExceptionOneParam(TXT_REGISTRY_INVALID_VALUE,
                "getFieldListFromRegistry: Invalid value for registry entry: ",
                registryEntryName,
                "",
                session,
                e);
        }
        // This is reached only when nothing was thrown; the method never returns false.
        return true;
    }

    /** 
     * Fetches and parses an Openpages admin registry entry representing a list or map 
     * of field names and the value to test for that field. 
     * Overwrites any values already in the map from a particular field name.
     * @param registryEntryName Ex: PCM_Administration.Extensions.Import.GroupFieldsRequiredBeforeResolution
     * @param session
     * @param fieldValueMap Filled with a map of field name to field value. 
     *      Ex: sdk.PCM_Policy.Name=P1003|sdk.PCM_Risk.Name=R1013
     * @return True once the registry value has been parsed.
     * @throws Exception Errors caused by error in the registry value has a more specific message.
     */
    public boolean getFieldListFromRegistrySimple(
        String registryEntryName, 
        OpenpagesSession session, 
        Map<String, String> fieldValueMap) throws Exception
    {
        ArgUtil.checkForNull(registryEntryName, PARAM_NAME_REG_NAME);
        ArgUtil.checkForNull(session, PARAM_NAME_SESSION);
        ArgUtil.checkForNull(fieldValueMap, "fieldValueMap");
        try {
            // Get the registry value, throw an exception if missing.
            String fieldListString = getRegistryValue(registryEntryName, true, session);
            // This fills the single-value map, so a repeated field name keeps its last value.
            parseFieldListStringSimple(fieldListString, "\\|", session, fieldValueMap);
        } catch(PatternSyntaxException e) {
            ExceptionUtil.throwExceptionOneParam(TXT_REGISTRY_PROCESS_VALUE,
                "getFieldListFromRegistrySimple: An error occurred with registry entry:",
                registryEntryName,
                "Error: " + e.getMessage(),
                session,
                e);
        } catch (Exception e) {
            ExceptionUtil.throwExceptionOneParam(TXT_REGISTRY_INVALID_VALUE,
                "getFieldListFromRegistrySimple: Invalid value for registry entry: ",
                registryEntryName,
                "",
                session,
                e);
        }
        return true;
    }


    /** 
     * Fetches and parses an Openpages admin registry entry representing a list 
     * of names or values.
     * @param registryEntryName Ex: PCM_Administration.Extensions.Import.RegistryName
     * @param regexSeparator the delimiter used to separate the list items from each other.
     * @param session
     * @param throwIfMissing True to throw an exception if the registry entry is missing, 
     *      false to return an empty array.
     * @return Array of strings without preceeding or trailing spaces. Blank entries are ignored.
     * @throws Exception if errors found
     */
    public String[] getSeparatedListFromRegistry(
            String registryEntryName, 
            String regexSeparator,
            OpenpagesSession session, 
            boolean throwIfMissing) throws Exception
    {
        ArgUtil.checkForNull(registryEntryName, PARAM_NAME_REG_NAME);
        ArgUtil.checkForNull(regexSeparator, "regexSeparator");
        ArgUtil.checkForNull(session, PARAM_NAME_SESSION);
        
        // Get the registry value, throw if missing or return as determined by caller.
        String value = getRegistryValue(registryEntryName, throwIfMissing, session);
        if (null == value){
            return new String[]{}; // Return an empty array.
        }

        // The separator is a regex. For example, splitting " a, ,b " on "," and trimming gives
        // ["a", "b"].
        String[] itemArray = value.split(regexSeparator);

        // Trim each value, discard anything that ends up as an empty string.
        String trimmedItem = "";
        ArrayList<String> valueList = new ArrayList<>();

        for (String item : itemArray){
            trimmedItem = item.trim();
            if (trimmedItem.length() != 0){
                valueList.add(trimmedItem);
            }
        }

        // The array is sized exactly, so toArray fills it rather than allocating a new one.
        String[] retArray = new String[valueList.size()];
        return valueList.toArray(retArray);
    }


    /** 
     * Parses a field list string and returns a map of field names to field list values. 
     * If the returned field map 
     * values already exists, appends a new value to the array list associated with 
     * that field.
     * @param fieldListString containing a separated list of <field name>=<value>
     * @param regexSeparator the delimiter to separate the name-value pairs from 
     *      each other
     * @param session
     * @param fieldArrayListMap Map field name to array list of field values where any of those values matched 
     *      the field value is applicable. 
     *      Ex: sdk.Policy.Name=P1003|sdk.Policy.Name=P2003|sdk.Risk.Name=R1013
     * @throws PatternSyntaxException if error processing the separated list
     * @throws Exception // Error parsing the string of fields
     */
    public void parseFieldListString(
        String fieldListString,
        String regexSeparator,
        OpenpagesSession session, 
        Map<String, ArrayList<String>> fieldArrayListMap) throws PatternSyntaxException, Exception
    {
        // Passing null for the single-value map selects append-to-list mode in the full parser.
        parseFieldListString(
            fieldListString,
            regexSeparator,
            session, 
            fieldArrayListMap,
            null
        );
    }


    /** 
     * Parses a field list string and returns a map of field names to field values. 
     * If the returned field map 
     * values already exists, overwrites the value for that field.
     * @param fieldListString containing a separated list of <field name>=<value>
     * @param regexSeparator the delimiter to separate the name-value pairs from 
     *      each other
     * @param session
     * @param fieldValueMap Map field name to field values where any of those values matched 
     *      the field value is applicable. 
     *      Ex: sdk.Policy.Name=P1003|sdk.Policy.Name=P2003|sdk.Risk.Name=R1013
     * @throws PatternSyntaxException if error processing the separated list
     * @throws Exception // Error parsing the string of fields
     */
    public void parseFieldListStringSimple(
        String fieldListString,
        String regexSeparator,
        OpenpagesSession session, 
        Map<String, String> fieldValueMap) throws PatternSyntaxException, Exception
    {
        // Passing null for the list map selects overwrite mode in the full parser.
        parseFieldListString(
            fieldListString,
            regexSeparator,
            session, 
            null,
            fieldValueMap
        );
    }

    /** 
     * Parses a field list string and returns a map of field names to field list values. 
     * If the returned field map 
     * values already exist, appends a new value to the array list associated with 
     * that field.
     * @param fieldListString containing a separated list of <field name>=<value>.
     *      Ex: sdk.Import_Policy.Name=P1003|sdk.Import_Risk.Name=R1013
     * @param regexSeparator the delimiter to separate the name-value pairs from 
     *      each other
     * @param session
     * @param fieldArrayListMap Map field name to array list of field values where any of those values matched 
     *      the field value is applicable. 
     *      Ex: sdk.Policy.Name=P1003|sdk.Policy.Name=P2003|sdk.Risk.Name=R1013
     * @param fieldValueMap Map field name to field values where any of those values matched 
     *      the field value is applicable. 
     *      Ex: sdk.Policy.Name=P1003|sdk.Policy.Name=P2003|sdk.Risk.Name=R1013
     * @throws PatternSyntaxException if error processing the separated list
     * @throws Exception // Error parsing the string of fields
     */
    public void parseFieldListString(
        String fieldListString,
        String regexSeparator,
        OpenpagesSession session, 
        Map<String, ArrayList<String>> fieldArrayListMap,
        Map<String, String> fieldValueMap) throws PatternSyntaxException, Exception
    {
        ArgUtil.checkForNull(fieldListString, "fieldListString");
        ArgUtil.checkForNull(regexSeparator, "regexSeparator");
        ArgUtil.checkForNull(session, PARAM_NAME_SESSION);
        if ((null == fieldArrayListMap) && (null == fieldValueMap)){
            ArgUtil.checkForNull(session, "fieldArrayListMap or fieldValueMap");
        }
        // An empty string leaves the maps unchanged. A whitespace-only string also passes through
        // untouched, because every piece trims to empty and is skipped.
        if (fieldListString.isEmpty()){
            return; // Nothing to do.
        }

        String fieldSpec;
        int index;
        ArrayList<String> fieldValuesArray;
        String groupQualifiedFieldName = "";
        String fieldValue = "";
        
        // Strings are separated by regexSeparator.
        String[] fieldArray = fieldListString.split(regexSeparator);
        // Process each in return array of field specifications in the form <group qualified field name>=<matching field value>
        for (String fieldSpec1 : fieldArray){
            // Blank pieces are skipped, so "g.a=1||g.b=2" yields two entries.
            fieldSpec = fieldSpec1.trim();
            if (fieldSpec.isEmpty()){
                continue;
            }
            // Look for the '=' used to separate the field name/value pair.
            index = fieldSpec.indexOf("=");
            // Only the first '=' splits the pair, so the value may itself contain '='. For
            // example, "g.f=a=b" gives field g.f and value "a=b".
            if (index < 0){
                ExceptionUtil.throwExceptionOneParam(TXT_MISSING_EQUALS,
                    _callerDesc + ": Field specification:",
                    fieldSpec,
                    "is missing '='",
                    session,
                    null);
            }
            // This catches "g.f=" before substring is called. The check after the trim catches
            // "g.f=   ".
            if (index == fieldSpec.length() - 1){
                ExceptionUtil.throwExceptionOneParam(TXT_MISSING_EQUALS_VALUE,
                    _callerDesc + ": Field specification:",
                    fieldSpec,
                    "is missing a value after the '='.",
                    session,
                    null);
            }
            fieldValue = fieldSpec.substring(index + 1).trim();
            if (fieldValue.isEmpty()){
                ExceptionUtil.throwExceptionOneParam(TXT_MISSING_EQUALS_BLANK,
                    _callerDesc + ": Field specification:",
                    fieldSpec,
                    "has a blank value after the '='.",
                    session,
                    null);
            }
            // Ensure that a field name is contained in the return array.
            groupQualifiedFieldName = fieldSpec.substring(0, index).trim();
            // A spec such as "=x" has a value but no field name.
            if (groupQualifiedFieldName.isEmpty()){
                ExceptionUtil.throwExceptionOneParam(TXT_MISSING_FIELD_SPEC,
                    _callerDesc + ": Field specification:",
                    fieldSpec,
                    "is missing the field specification",
                    session,
                    null);
            }
    
            // The name must hold exactly one '.', as in Group.Field. "Field" fails this check, and
            // "A.B.C" fails the lastIndexOf check below.
            index = groupQualifiedFieldName.indexOf(".");
            if (index < 0){
                ExceptionUtil.throwExceptionOneParam(TXT_FIELD_MISSING_DOT,
                    _callerDesc + ": Field specification:",
                    fieldSpec,
                    "is missing a '.' separator.",
                    session,
                    null);
            }
    
            // Ensure that it does not contain more than one '.'
            int lastIndex = groupQualifiedFieldName.lastIndexOf(".");
            if (lastIndex > index){
                ExceptionUtil.throwExceptionOneParam(TXT_FIELD_MULTIPLE_DOT,
                    _callerDesc + ": Field specification:",
                    fieldSpec,
                    "has more than one '.' separator.",
                    session,
                    null);
            }
            
            // Now can store the field value in the return map.
            // Note that multiple values of the same field will be OR'd. Ex: policy A or policy B.
            if (null != fieldArrayListMap){
                // Repeated names append in order, so "g.f=A|g.f=B" gives g.f -> [A, B]. Lists
                // already in the caller's map are extended, not replaced.
                fieldValuesArray = fieldArrayListMap.get(groupQualifiedFieldName);
                if (null == fieldValuesArray){
                    fieldValuesArray = new ArrayList<>();
                    fieldArrayListMap.put(groupQualifiedFieldName, fieldValuesArray);
                }
                fieldValuesArray.add(fieldValue);
            } else {
                // A later duplicate overwrites an earlier one, so "g.f=A|g.f=B" gives g.f -> B.
                fieldValueMap.put(groupQualifiedFieldName, fieldValue);
            }
        }
    }
}
