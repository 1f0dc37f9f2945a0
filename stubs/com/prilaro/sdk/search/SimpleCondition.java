package com.prilaro.sdk.search;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.repository.Resource;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's condition on one field: operators 1 equal, 2 greater than, 4 less than,
 * 6 greater or equal, 7 like (with % as wildcard). An empty field meets it only when null values
 * are included. The system field Name equals the name with or without its extension.
 */
public class SimpleCondition extends Condition {

	private final PropertyTypeId propertyTypeId;
	private final int operator;
	private final Object value;
	private boolean includeNullValues = true;

	public SimpleCondition(PropertyTypeId propertyTypeId, int operator, Object value) {
		this.propertyTypeId = propertyTypeId;
		this.operator = operator;
		this.value = value instanceof Value ? ((Value) value).get() : value;
	}

	public void setIncludeNullValues(boolean includeNullValues) {
		this.includeNullValues = includeNullValues;
	}

	@Override
	public boolean matches(Resource resource) {
		Object actual = resource.getFieldValue(propertyTypeId);
		if (actual == null) {
			return includeNullValues;
		}
		if (operator == 1 && "Name".equals(HostStore.get().systemFieldName(propertyTypeId)) && resource.getName(false).equals(value)) {
			return true;
		}
		if (operator == 7) {
			String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q");
			return Pattern.matches(regex, String.valueOf(actual));
		}
		int order = compare(actual, value);
		switch (operator) {
		case 1:
			return order == 0;
		case 2:
			return order > 0;
		case 4:
			return order < 0;
		case 6:
			return order >= 0;
		default:
			throw new IllegalArgumentException("Operator " + operator + " is not known to the stand-in");
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object actual, Object expected) {
		if (actual instanceof Date && expected instanceof Date) {
			return Long.compare(((Date) actual).getTime(), ((Date) expected).getTime());
		}
		if (actual instanceof Number && expected instanceof Number) {
			return Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue());
		}
		if (actual instanceof Comparable && actual.getClass() == expected.getClass()) {
			return ((Comparable) actual).compareTo(expected);
		}
		return String.valueOf(actual).compareTo(String.valueOf(expected));
	}
}
