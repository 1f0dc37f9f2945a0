package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.PropertyType;

import java.util.Date;

/** Stand-in for the host's repository helpers. */
public class RepositoryUtil {

	/** Refuses a value that its field can't hold: a number for a number field, a date for a date field, a listed enum value. */
	public static void validate(PropertyType type, Object value, boolean allowNull, boolean trim) {
		if (value == null) {
			return;
		}
		boolean fits;
		switch (type.getDataType()) {
		case 1:
		case 2:
			fits = value instanceof Number;
			break;
		case 4:
			fits = value instanceof Date;
			break;
		case 7:
			fits = false;
			for (EnumVal val : type.getEnumType().getValues()) {
				fits |= val.getValue().equals(value);
			}
			break;
		default:
			fits = value instanceof String;
		}
		if (!fits) {
			throw new InvalidPropertyException("The value " + value + " doesn't fit " + type.getName());
		}
	}
}
