package com.prilaro.sdk.search;

import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.repository.Resource;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's condition that a field's value is one of the values given (operator 9, in). */
public class InCondition extends Condition {

	private PropertyTypeId propertyTypeId;
	private int operator = 9;
	private final List<Object> values = new ArrayList<Object>();

	public void setAttribute(PropertyTypeId propertyTypeId) {
		this.propertyTypeId = propertyTypeId;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public void addValue(Object value) {
		values.add(value);
	}

	@Override
	public boolean matches(Resource resource) {
		if (operator != 9) {
			throw new IllegalArgumentException("Operator " + operator + " is not known to the stand-in");
		}
		return values.contains(resource.getFieldValue(propertyTypeId));
	}
}
