/*
 * Carries out arithmetic for numeric and enumeration fields within OperationDecider's
 * left-to-right chain. Both sides are parsed as doubles and the result is returned as a string;
 * for integer fields the fraction is trimmed before the generic conversion.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.metadata.DataType;
import com.ibm.openpages.api.resource.IField;

import java.util.Map;

public class NumberOperationDecider extends OperationDecider {

	public NumberOperationDecider(String valueToSetName2 , Criteria criteria2,
			IField field, Map<String, String> subAttributes2) {
		super(valueToSetName2,criteria2, field, subAttributes2);
	}

	@Override
	protected Object executeOperationOnSubClass(Object base, Object operator,
			Object operand) throws Exception {
		LoggerFactory.getLoggerFactory().getLogger().debug("base is null "+(base==null));
		 

		// A missing base counts as zero, so an empty field plus 5 gives "5.0".
		String baseStr = base==null?"0":base.toString();
		String toCalc  = baseStr.concat(operator.toString()).concat(operand.toString());
		LoggerFactory.getLoggerFactory().getLogger().debug("toCalc: "+toCalc);
		double left = Double.parseDouble(baseStr.trim());
		double right = Double.parseDouble(operand.toString().trim());
		return String.valueOf(applyOperator(left, operator.toString().trim(), right));
	}

	/**
	 * Supports only + - * / and %, and any other operator throws. Division by zero follows double
	 * rules and gives Infinity or NaN.
	 */
	private static double applyOperator(double left, String op, double right) {
		if ("+".equals(op)) {
			return left + right;
		} else if ("-".equals(op)) {
			return left - right;
		} else if ("*".equals(op)) {
			return left * right;
		} else if ("/".equals(op)) {
			return left / right;
		} else if ("%".equals(op)) {
			return left % right;
		}
		throw new IllegalArgumentException("Unsupported operator: " + op);
	}

	protected Object parseObjToDataType(Object base,IField field) throws Exception {
		LoggerFactory.getLoggerFactory().getLogger().debug("Base: "+base.getClass().getName());
		LoggerFactory.getLoggerFactory().getLogger().debug("Field: "+field.getName());
		// Integer fields keep only the text before the dot, so "7.0" becomes "7".
		if(field.getDataType() == DataType.INTEGER_TYPE ){
			base = base.toString().substring(0,base.toString().indexOf("."));
		}
		return super.parseObjToDataType(new String [] {base.toString()}, field);
	}
	
	
	
}
