/*
 * Produces a typed value from the "value" sub-attribute: the text is split on commas and converted
 * for the target field through parseObjToDataType. When no value is defined, it logs a warning and
 * returns null.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.resource.IField;
import com.prilaro.aurora.common.logging.LoggerFactory;

import java.util.Map;

public class SingleValueDecider extends ValueToSetDecider {

	public SingleValueDecider(String valueToSetName, Criteria criteria, IField field, Map<String, String> subAttributes) {
		super(valueToSetName, criteria, field, subAttributes);
	}

	@Override
	public Object parse() throws Exception {
		Object valueObj = this.findValue("value");
		if (valueObj!=null){
			String[] objs = valueObj.toString().split("\\,");
			return this.parseObjToDataType(objs, this.getField());
		}
		LoggerFactory.getLogger().warn(valueObj+" was probably not defined in _trigger_config_.xml"); 
		return null;
	}


}
