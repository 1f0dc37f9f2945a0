package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.PropertyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for one field value of an object. Values are typed as the host keeps them: enums as
 * Integer (a multi-valued one as an ArrayList of them, each value its own list), integers as
 * Integer, numbers as Double, dates as java.sql.Timestamp, text as String.
 */
public class Property {

	private final PropertyType propertyType;
	private Object value;

	public Property(Object value, PropertyType propertyType) {
		this.propertyType = propertyType;
		setValue(value);
	}

	public String getName() {
		return propertyType.getName();
	}

	public PropertyType getPropertyType() {
		return propertyType;
	}

	public Object getValue() {
		return value;
	}

	/** The value as shown: enum names for enum values, the value itself for others. */
	public Object getDerivedValue() {
		Object value = getValue();
		if (propertyType.getEnumType() == null || value == null) {
			return value;
		}
		if (value instanceof List) {
			List<String> names = new ArrayList<String>();
			for (Object each : (List<?>) value) {
				names.add(propertyType.getEnumType().getValueByValue((Integer) each).getName());
			}
			return names;
		}
		return propertyType.getEnumType().getValueByValue((Integer) value).getName();
	}

	public void setValue(Object value) {
		this.value = typed(propertyType.getDataType(), value);
	}

	static Object typed(int dataType, Object value) {
		if (value instanceof List) {
			return new ArrayList<Object>((List<?>) value);
		}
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

	/** What is compared to tell whether the field changed. */
	List<Object> state() {
		return Arrays.asList(value);
	}

	/** A detached copy, as handed out with a resource. */
	public Property copy() {
		return new Property(value, propertyType);
	}

	public int getDataType() {
		return propertyType.getDataType();
	}
}
