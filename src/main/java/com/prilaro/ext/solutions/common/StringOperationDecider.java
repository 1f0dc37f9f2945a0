package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.resource.IField;

import java.util.Map;

 /**
 * Extension of the OperationDecider class, used for the string ADD operation.
 */

public class StringOperationDecider extends OperationDecider {

	/**
	 * Simple Constructor passing its arguments to the parent.
	 * 
	 * Check parent {@link OperationDecider} for more.
	 * 
	 */
	public StringOperationDecider(String valueToSetName, Criteria criteria,
			IField field, Map<String, String> subAttributes) {
		super(valueToSetName, criteria, field, subAttributes);

	}

	@Override
	protected Object executeOperationOnSubClass(Object base, Object operator,
			Object right) {
		
		// Only "+" concatenates; any other operator returns base unchanged. Both operands must be
		// Strings.
		if (operator.equals("+"))
			return ((String)base).concat((String) right);

		return base;
	}

	/**
	 * This method is used to convert the operand to a string.
	 * 
	 */
	protected Object parseObjToDataType(Object base, IField property)
			throws Exception {
		// A null operand throws NullPointerException.
		return base.toString();

	}

}
