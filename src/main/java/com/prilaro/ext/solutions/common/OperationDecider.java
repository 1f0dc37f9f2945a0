/*
 * Evaluates a chain of values found under leftside, operator1, rightside1, operator2, rightside2
 * and so on, left to right with no operator precedence, then converts the result to the target
 * field's type. The static map picks the subclass for each field data type. Subclasses supply the
 * single-step operation and may adjust the conversion.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.metadata.DataType;
import com.ibm.openpages.api.resource.IField;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class OperationDecider extends ValueToSetDecider {

	private static final String LEFTSIDE ="leftside";
 	protected static final String PLUSIGN = "+";
	/**
	 * These names get 1, 2, 3 and so on appended to them to read each operator and right-hand
	 * pair.
	 */
	private static final String[] OPERS = {"operator","rightside"};
	private LinkedList<Object> operands = new LinkedList<Object>();

	/**
	 * String types, integer, float, date and enum are mapped. Any other data type gets no decider.
	 */
	public static Map<DataType,Class<?>> operationDeciders = new HashMap<DataType,Class<?>>();
	
	static{
		operationDeciders.put(DataType.STRING_TYPE, StringOperationDecider.class);
		operationDeciders.put(DataType.LARGE_STRING_TYPE, StringOperationDecider.class);
		operationDeciders.put(DataType.MEDIUM_STRING_TYPE, StringOperationDecider.class);
		operationDeciders.put(DataType.UNLIMITED_STRING_TYPE, StringOperationDecider.class);
		operationDeciders.put(DataType.INTEGER_TYPE, NumberOperationDecider.class);
		operationDeciders.put(DataType.FLOAT_TYPE, NumberOperationDecider.class);
		operationDeciders.put(DataType.DATE_TYPE, DateOperationDecider.class);
		operationDeciders.put(DataType.ENUM_TYPE, NumberOperationDecider.class);
		
	}
	
	protected static OperationDecider getInstanceOfOperationDecider(String valueToSetName2 ,Criteria criteria2,
			IField field, Map<String, String> subAttributes2) throws Exception {
		Class<?> deciderClass = operationDeciders.get(field.getDataType());
		LoggerFactory.getLoggerFactory().getLogger().debug("ValueToSetName2: "+valueToSetName2+" Criteria: "+criteria2+" Field: "+field.getName());
		GenericUtils.logMapObj("subAttributes2: ", subAttributes2);
		if(deciderClass != null){
			// Each mapped class must have a public constructor with exactly this parameter list;
			// otherwise getConstructor throws.
			Constructor<?> constr =deciderClass.getConstructor(String.class,Criteria.class, IField.class, Map.class);
			return (OperationDecider)constr.newInstance(valueToSetName2, criteria2, field,subAttributes2);
		}
		LoggerFactory.getLoggerFactory().getLogger().warn("There is no OperationDecider defined for PropertyType of the "+ field.getDataType());
		return null;
	}
	
	
	protected OperationDecider(String valueToSetName2 , Criteria criteria2,
			IField field, Map<String, String> subAttributes2) {
		super(valueToSetName2,criteria2, field, subAttributes2);
	}

	/**
	 * Adds leftside first, then operator and rightside for i = 1, 2 and onward, and stops at the
	 * first name whose value is missing. parse runs this before executeOperation reads the list.
	 */
	protected void  buildDeciderOperators() throws Exception {
		getOperands().add(findValue(LEFTSIDE));
		Object tmpresult;
		boolean found = true;
		int i=1;
		while (found) {
			for(String str : OPERS){
				found = (tmpresult = findValue(str+i)) != null;
				if(tmpresult == null) break;
				getOperands().add(tmpresult);
			}
			++i;
		}
		
	}

	@Override
	public Object parse() throws Exception {
		buildDeciderOperators();
		return executeOperation();
	}

	protected Object executeOperation() throws Exception {
		Object base;
		// At least a base, an operator and an operand are needed. Otherwise the result is null.
		if(!getOperands().isEmpty() && getOperands().size() >=3){
		int i =1;
		LoggerFactory.getLoggerFactory().getLogger().debug("Operands: "+getOperands().size());
		LoggerFactory.getLoggerFactory().getLogger().debug("Operands("+(i-1)+" ): "+getOperands().get(i-1));
		LoggerFactory.getLoggerFactory().getLogger().debug("Operands("+i+" ): "+getOperands().get(i));
		LoggerFactory.getLoggerFactory().getLogger().debug("Operands("+(i+1)+" ): "+getOperands().get(i+1));
		base = getOperands().get(0);

		LoggerFactory.getLoggerFactory().getLogger().debug("First Base: "+ (base==null?"base is null ":base));
		LoggerFactory.getLoggerFactory().getLogger().debug("Operands size: "+  getOperands().size());
		// Consumes an operator and operand per step, so 2 + 3 * 4 evaluates as (2 + 3) * 4 = 20.
		for(i =1; i< getOperands().size() ; ){
			base = executeOperationOnSubClass(base,getOperands().get(i++),getOperands().get(i++));
		}
		LoggerFactory.getLoggerFactory().getLogger().debug("parsing: "+ base.toString());
		return  parseObjToDataType(base, getField());
		}
		return null;
	}

	// Subclasses override this to adjust the result to their field type before the conversion.
	protected Object parseObjToDataType(Object base, IField field) throws Exception {
		return super.parseObjToDataType(new String [] {base.toString()}, field);
	}
	
	protected abstract Object executeOperationOnSubClass(Object base, Object operator,Object operand) throws Exception;

	public LinkedList<Object> getOperands() {
		return operands;
	}
	public void setOperands(LinkedList<Object> operands) {
		this.operands = operands;
	}
	
	
}
