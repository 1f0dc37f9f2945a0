/*
 * Shifts a date by a whole number of days for the OperationDecider framework and converts date
 * values into SQL timestamps.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.resource.IField;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class DateOperationDecider extends OperationDecider {
	
	public DateOperationDecider(String valueAttribute, Criteria criteria, IField field,
			Map<String, String> triggerAttributes) {
		super(valueAttribute, criteria, field, triggerAttributes);
	}
	
	/**
	 * base is either a Date or a string parsed by GenericUtils.formatDate, and operand must parse
	 * as an integer. Operator "-" negates it, so operand "3" with "-" moves the date back three
	 * days; any other operator moves it forward.
	 */
	@Override
	protected Object executeOperationOnSubClass(Object base, Object operator,
			Object operand)throws Exception {
		Calendar cal = Calendar.getInstance();
		if(base instanceof Date){
			cal.setTimeInMillis(((Date)base).getTime());
		}else{
			cal.setTime(GenericUtils.formatDate((String)base)[0]);
		}
		
		Integer intOper = 
				Integer.valueOf(operand.toString());
		intOper = operator.equals("-")?
				(intOper*-1):intOper;
				cal.add(Calendar.DATE, intOper);
				
				return cal.getTime();
	}

	/**
	 * base must be a Date; the field argument is ignored and the timestamp keeps the same
	 * millisecond value.
	 */
	protected Object parseObjToDataType(Object base, IField field) {
		return new Timestamp(((Date)base).getTime());
	}

	@Override
	protected Object parseDefaultValueToDataType(String defaultValue) throws Exception {
		return GenericUtils.formatDate(defaultValue)[0];
	}

}
