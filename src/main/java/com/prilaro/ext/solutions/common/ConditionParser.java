/*
 * Reads one named condition out of a Criteria's trigger attributes and turns it into a resolved
 * field, a left-hand comparable, a numeric operator code, a right-hand value and two "current"
 * flags. Each attribute is looked up under the condition's name, a dot and a fixed suffix.
 * Resource lookups go through the Criteria's resources map. Callers construct it, call parse, then
 * read the results through the getters; before parse the object getters return null and
 * getOperator returns zero.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.resource.IField;

import java.util.HashMap;
import java.util.Map;

public class ConditionParser {

	private Criteria criteria;
	private String name;
	private IField field;
	private ComparableObject leftComparator;
	private int operator;
	private ComparableObject valueToCompare;
	private Boolean isLeftCurrent;
	private Boolean isRightCurrent;
	
	/**
	 * Result of splitting the field attribute on "::". For example, "res::Group:Field" gives
	 * ["res","Group:Field"], and the first element is the key into the Criteria's resources map.
	 */
	private String[] objectField;
	private static String ATTRCONDFIELD = "field";
	private static String ATTRCONDOPERATOR = "operator";
	
	private static String ATTRCONDVALUETOCOMPARE = "valuetocompare";
	private static String ATTRISLEFTCURRENT = "isleftcurrent";
	private static String ATTRISRIGHTCURRENT = "isrightcurrent";
	/**
	 * Maps both symbolic and spelled-out operator names to one integer code, so "=", "==" and
	 * "EQUAL_TO" all give 1. Keys are case-sensitive, so only the spellings entered here are
	 * accepted.
	 */
	private static Map<String, Integer> mapOperators;
	
	static{
		
		mapOperators = new HashMap<>();
		
		mapOperators.put("=" , 1);
		mapOperators.put("EQUAL_TO", 1);
		mapOperators.put("==",1);
		mapOperators.put("!=" , 2);
		mapOperators.put("NOT_EQUAL_TO", 2);
		mapOperators.put("<", 3);
		mapOperators.put("LESS_THAN", 3);
		mapOperators.put("<=", 4);
		mapOperators.put("LESS_THAN_OR_EQUAL", 4);
		mapOperators.put(">", 5);
		mapOperators.put("GREATER_THAN", 5);
		mapOperators.put(">=", 6);
		mapOperators.put("GREATER_THAN_OR_EQUAL", 6);
		mapOperators.put("between", 8);
		mapOperators.put("BETWEEN", 8);
		mapOperators.put("in", 9);
		mapOperators.put("IN", 9);
		mapOperators.put("not_in", 10);
		mapOperators.put("NOT_IN", 10);
		
	}
	
	public ConditionParser(String name, Criteria criteria){
		setCriteria(criteria);
		setName(name);
	}
	

	/**
	 * An unknown operator throws before the value and flags are read. parseField resolves the
	 * field straight away, so the Criteria's resources map must already hold the referenced
	 * resource.
	 */
	public void parse() throws Exception{
		
		parseField();
		
		parseOperator();
		
		parseValueToCompare();
		parseCurrents();
		
	}
	
	
	
	private void parseCurrents() {
		setIsLeftCurrent(findCurrent(ATTRISLEFTCURRENT));
		setIsRightCurrent(findCurrent(ATTRISRIGHTCURRENT));		
	}


	// Missing attribute defaults to "true"
	private Boolean findCurrent(String attrside){
		try{
			String leftCurrent;
			if((leftCurrent=findAttributeOrNull(attrside)) == null ){
				leftCurrent = "true";
			}
		
			// Boolean.valueOf yields true only for "true" in any letter case, so values such as
			// "yes" or "1" give false.
			return Boolean.valueOf(leftCurrent);
		}catch(Exception e){
			return true;
		}
	}
	

	/**
	 * A value containing "::" is read as a reference to another resource's field and is resolved
	 * the same way as the left side. Any other value is wrapped as a literal comparable.
	 */
	private void parseValueToCompare() throws Exception{
		String value = findAttributeOrNull(ATTRCONDVALUETOCOMPARE);
		if(value.contains("::")){
			LoggerFactory.getLoggerFactory().getLogger().debug(value);
			setValueToCompare(getCriteria().formatComparator(value.split("::")));
		}
		else{
			setValueToCompare(new ComparableObject(value));
		}
	}
	

	private void parseOperator() throws Exception{
		String operatorName = findAttributeOrNull(ATTRCONDOPERATOR);
		Integer operator;
		// The lookup returns null both for an unknown operator name and for a missing attribute.
		// Either case raises an exception naming the value, which may be "null".
		if((operator = mapOperators.get(operatorName))== null){
			throw new Exception(operatorName + " is not a valid operator");
		}
		setOperator(operator);
	}
	

	/**
	 * The same split is resolved twice: once to an IField through formatField and once to a
	 * ComparableObject through formatComparator. A null field is only logged, not rejected, so
	 * code reading getField must handle null.
	 */
	private void parseField() throws Exception{
		String strField = findAttributeOrNull(ATTRCONDFIELD);
	
		splitField(strField);
		setField(getCriteria().formatField(getObjectField()).getField());
		setLeftComparator(getCriteria().formatComparator(getObjectField()));
		if(getField() == null){
			
				LoggerFactory.getLoggerFactory().getLogger().warn(strField+ 
						" has returned null");
			
		}
	}

	
	private void splitField(String strField){
		String[] firstSplit = strField.split("::");
		setObjectField(firstSplit);
	
	}
	
	
	/**
	 * Builds the key with convertKey and returns the raw attribute string, or null when the map
	 * has no such key.
	 */
	private String findAttributeOrNull(String attrcon) throws Exception{
		String finding;
		String attr  = getCriteria().getTriggerAttributes().
				get(finding = convertKey(attrcon));
		LoggerFactory.getLoggerFactory().getLogger().debug("finding: "+finding);
		return attr;
	}

	/**
	 * For a condition named "c1" and the attribute "operator", this yields "c1.operator".
	 */
	private  String convertKey(String attribName){
		return getName().concat(".").
				concat(attribName);
	}
	
	
	public Criteria getCriteria() {
		return criteria;
	}


	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public IField getField() {
		return field;
	}


	public void setField(IField field) {
		this.field = field;
	}


	public int getOperator() {
		return operator;
	}


	public void setOperator(int operator) {
		this.operator = operator;
	}


	public ComparableObject getValueToCompare() {
		return valueToCompare;
	}


	public void setValueToCompare(ComparableObject valueToCompare) {
		this.valueToCompare = valueToCompare;
	}


	public Boolean getIsLeftCurrent() {
		return isLeftCurrent;
	}


	public void setIsLeftCurrent(Boolean isLeftCurrent) {
		this.isLeftCurrent = isLeftCurrent;
	}


	public Boolean getIsRightCurrent() {
		return isRightCurrent;
	}


	public void setIsRightCurrent(Boolean isRightCurrent) {
		this.isRightCurrent = isRightCurrent;
	}


	public String[] getObjectField() {
		return objectField;
	}


	public void setObjectField(String[] objectField) {
		this.objectField = objectField;
	}


	public ComparableObject getLeftComparator() {
		return leftComparator;
	}


	public void setLeftComparator(ComparableObject leftComparator) {
		this.leftComparator = leftComparator;
	}
	
}
