package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.PropertyType;

import java.util.Date;

/**
 * Stand-in for one field value of an object. Values are typed as the host keeps them: enums as
 * Integer, integers as Integer, numbers as Double, dates as java.sql.Timestamp, text as String.
 */
public class Property {

	private final PropertyType propertyType;
	private Object value;

	public Property(PropertyType propertyType) {
		this.propertyType = propertyType;
	}

	public PropertyType getPropertyType() {
		return propertyType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = typed(propertyType.getDataType(), value);
	}

	static Object typed(int dataType, Object value) {
		if (value instanceof Number && (dataType == 1 || dataType == 7)) {
			return ((Number) value).intValue();
		}
		if (value instanceof Number && dataType == 2) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Date && !(value instanceof java.sql.Timestamp)) {
			return new java.sql.Timestamp(((Date) value).getTime());
		}
		return value;
	}

	/** A detached copy, as handed out with a resource. */
	public Property copy() {
		Property copy = new Property(propertyType);
		copy.value = value;
		return copy;
	}
}
