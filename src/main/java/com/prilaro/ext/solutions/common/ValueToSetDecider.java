/*
 * Builds objects that work out a value to set on an OpenPages field, using string sub-attributes
 * whose keys begin with a name prefix. getInstance reads numbered keys and creates one decider for
 * each key. Subclasses implement parse and read their settings through findValue. findValue
 * returns the raw string, or, for the form "resource::field", reads that field from a resource
 * held in the Criteria's resources map. parseObjToDataType turns strings into the target field's
 * data type, and this is how default values are converted.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.metadata.DataType;
import com.ibm.openpages.api.resource.IField;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.resource.util.ResourceUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class ValueToSetDecider {

    private static final String CURRENT = "current";
    private static final String DEFAULTVALUE = "defaultvalue";
    String valueToSetName;
    Criteria criteria;
    IField field;
    Map<String,String> subAttributes;

    protected ValueToSetDecider(String valueToSetName, Criteria criteria,IField field,
            Map<String, String> subAttributes) {
        super();
        this.setValueToSetName(valueToSetName);
        this.setCriteria(criteria);
        this.setField(field);
        this.setSubAttributes(subAttributes);
    }
    
    /**
     * Keys are tried as subname + "valuetoset" + i, with i starting at 1, and the scan stops at
     * the first missing index. With subname "x" and keys for 1, 2 and 4, only two deciders are
     * made. If key 1 is absent, the list is empty. A key whose value is exactly "value" gets a
     * SingleValueDecider, and any other value goes to OperationDecider.
     */
    protected final static List<ValueToSetDecider> getInstance(String subname,Criteria criteria,IField field,Map<String, String> subValueToSet) throws Exception{
        List<ValueToSetDecider> tmpresult = new ArrayList<ValueToSetDecider>();
        int i = 1;
        String valueToSet;
        Object result;
        LoggerFactory.getLoggerFactory().getLogger().debug("looking for: "+subname+"valuetoset");
        // The assignment inside the condition keeps valueToSet equal to the key just tried, so
        // each decider receives its own key as the prefix that findValue uses later.
        while ( (result = subValueToSet.get(valueToSet = subname+"valuetoset"+i) ) != null ){
            LoggerFactory.getLoggerFactory().getLogger().debug("found: "+result);
            if (result.equals("value")){
                tmpresult.add(new SingleValueDecider(valueToSet,criteria,field,subValueToSet));
            }else{
                tmpresult.add(OperationDecider.getInstanceOfOperationDecider(valueToSet,criteria,field,subValueToSet));
            }
            i++;
        }
        GenericUtils.logArray("ValueToSetDeciders",tmpresult.toArray(new ValueToSetDecider[tmpresult.size()]));
        return tmpresult;
    }

    /**
     * Multi-value enums use the whole array, and every other type uses only its first element.
     * Types that are not enums are looked up in GenericUtils.parseableTypes. Date goes through
     * formatDate, and other types are built by reflection through a public String constructor, so
     * a string that cannot be parsed throws from newInstance. A type with no mapping logs a
     * warning and returns null.
     */
    protected Object parseObjToDataType(String[] toConvert, IField field) throws Exception {
        if (field.getDataType() == DataType.ENUM_TYPE) {
            return GenericUtils.findEnumValue(field, toConvert[0]);

        } else if(field.getDataType() == DataType.MULTI_VALUE_ENUM) {
            return GenericUtils.findEnumValues(field, toConvert);
        } else {
            Class<?> toParse = GenericUtils.parseableTypes.get(field.getDataType());
            if (toParse != null) {
                if (toParse == Date.class) {
                    Object result = GenericUtils.formatDate(toConvert[0])[0];
                    LoggerFactory.getLoggerFactory().getLogger().debug(" returning "+result);
                    return result;
                } else {
                    Constructor<?> constr = toParse.getConstructor(String.class);
                    return constr.newInstance(toConvert[0]);
                }
            } else {
                LoggerFactory.getLoggerFactory().getLogger().warn(
                        "The class for datatype of the property " + field.getName() + " is not defined");
                return null;
            }
        }
    }
    public abstract Object parse() throws Exception;

    /**
     * Looks up valueToSetName + "." + keyComplement. A missing entry becomes a one-element array,
     * which fails the length check and returns null. Only a value that splits into exactly two
     * parts on "::" is read as a property. For example, "Risk::Status" reads field Status of the
     * resource stored under "Risk", while "a::b::c" is returned unchanged.
     */
    protected Object findValue(String keyComplement) throws Exception {
        String toFind = this.getValueToSetName()+"."+keyComplement;
        LoggerFactory.getLoggerFactory().getLogger().debug("looking for: "+toFind);
        String value = this.getSubAttributes().get(toFind);
        LoggerFactory.getLoggerFactory().getLogger().debug("found for: "+toFind+" "+value);
        String[] splittableValue = (value == null) ? new String[] { "" }: value.split("::");
        LoggerFactory.getLoggerFactory().getLogger().debug("splittableValue lenght: "+splittableValue.length);
        if (splittableValue.length == 2){
            return processLikeProperty(splittableValue, keyComplement);
        }else{
            return value;
        }  
    }

    private Object processLikeProperty(String[] splittableValue, String keyComplement) throws Exception {
        IGRCObject resource = this.getCriteria().getResourcesMap().get(splittableValue[0]);
        IField field = resource.getField(splittableValue[1]);
        LoggerFactory.getLoggerFactory().getLogger().debug("field on ResourceMap"+GenericUtils.findValue(field));
        
        Object res;
        // The flag is true when its entry is absent or equals "true". In that case the field's
        // present value is read; otherwise the original value comes from ResourceUtil.
        Boolean current = ((res= this.getSubAttributes().get(this.getValueToSetName()+":"+keyComplement+"."+CURRENT))==null|| res.toString().equals("true"));
        String defaultValue = this.getSubAttributes().get(this.getValueToSetName()+"."+keyComplement+"."+DEFAULTVALUE);
        Object tmpresult = (current) ? GenericUtils.findValue(field) : ResourceUtil.getOriginalValueForField(splittableValue[1],resource);
        
        // The default is parsed only when the value found is null. It is converted to this
        // decider's own field type, not to the type of the source field.
        return  (tmpresult == null && defaultValue!= null)? parseObjToDataType(new String[]{defaultValue}, this.getField()): tmpresult;
    }
    
    protected Object parseDefaultValueToDataType(String defaultValue) throws Exception{
        return parseObjToDataType(new String[]{defaultValue}, this.getField());
    }

    @Override
    public String toString() {
        // Besides building the string, this call also logs subAttributes.
        GenericUtils.logMapObj("subAttributes: ", this.subAttributes);
        return "ValueToSetDecider [valueToSetName=" + valueToSetName + ", criteria=" + criteria + ", field=" + field
                + ", subAttributes=" + subAttributes + "]";
    }
    public String getValueToSetName() {
        return valueToSetName;
    }
    public void setValueToSetName(String valueToSetName) {
        this.valueToSetName = valueToSetName;
    }
    public Criteria getCriteria() {
        return criteria;
    }
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
    public IField getField() {
        return field;
    }
    public void setField(IField field) {
        this.field = field;
    }
    public Map<String, String> getSubAttributes() {
        return subAttributes;
    }
    public void setSubAttributes(Map<String, String> subAttributes) {
        this.subAttributes = subAttributes;
    }

    
}
