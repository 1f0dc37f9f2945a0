/*
 * Wraps one side of a comparison: either a field of a GRC object or, when no field is set, the
 * fieldName text as a constant. compareTo(other, isThisCurrent, isOtherCurrent) reads the current
 * or original value of each field side. A constant side is converted to the data type of the
 * opposite side's field; a comma-separated list becomes several values. The result holds one int
 * per value on the other side, or a single 0/-1 for multi-value enums, which are compared by
 * containment. Comparable.compareTo keeps only the first entry and uses current values on both
 * sides.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.metadata.DataType;
import com.ibm.openpages.api.metadata.IEnumValue;
import com.ibm.openpages.api.resource.IField;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.resource.util.ResourceUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

/**
 * TODO impove the compare to feature to handle
 */
public class ComparableObject implements Comparable<ComparableObject> {
	/**
	 * A null field puts the object in constant mode: fieldName then holds the literal value, not a
	 * field name.
	 */
	private IGRCObject grcObject;
	private IField field;
	private String fieldName;

	/**
	 * grcObject must be non-null, because the field is looked up on it at once.
	 */
	public ComparableObject(IGRCObject grcObject, String fieldName) {
		setGrcObject(grcObject);
		setFieldName(fieldName);
		setField(grcObject.getField(fieldName));
	}

	/**
	 * Leaves grcObject and field null, so this object always acts as a constant.
	 */
	public ComparableObject(String fieldName) {
		setFieldName(fieldName);
	}

	public Object getOriginalValue() {
		if (getField() == null)
			return fieldName;
		Object originalResult;
		try {
			// Any exception while reading or converting the original value yields null, so callers
			// see a failed read as a null value.
			originalResult = ResourceUtil.getOriginalValueForField(getFieldName(), getGrcObject());
			return GenericUtils.convertToDataType(getField().getDataType(), originalResult);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Since field can be null I can return a constant value. This class has to be improved to deal with constants it is nor formatting dates for instance...
	 * 
	 * @return
	 */
	public Object getValue() {
		if (getField() == null)
			return getFieldName();
		return GenericUtils.findValue(getField());
	}

	/**
	 * TODO improve the handling of a date that the another side is a constant.
	 * 
	 * @param other
	 * @return the comparison results, or null if the values could not be equalized
	 */
	public int[] compareTo(ComparableObject other, boolean isThisCurrent, boolean isOtherCurrent) {
		// A constant this-side is converted by the other side's field type and keeps only its
		// first element, so "3,4" against an INTEGER field becomes 3.
		Object thisToCompare = getField() != null ? (isThisCurrent ? getValue() : getOriginalValue()) : findValueByOther(getFieldName(), other)[0];
		// A constant on the other side keeps every element: "1,2,3" against an INTEGER field gives
		// three Integers and a three-entry result.
		Object[] otherToCompare = other.getField() != null ?
				new Object[] { isOtherCurrent ? other.getValue() : other.getOriginalValue() } : findValueByOther(other.getFieldName(), this);
		// A constant-only object has no field and is compared as a single value.
		if (getField() == null || getField().getDataType() != DataType.MULTI_VALUE_ENUM) {
			try {
				LoggerFactory.getLoggerFactory().getLogger().debug("this Field is Null: " + (getField() == null ? "true" : getField().getName()));
				LoggerFactory.getLoggerFactory().getLogger().debug("thisToCompare is null: " + thisToCompare == null);

				LoggerFactory.getLoggerFactory().getLogger().debug("Other is null: " + other == null ? "true" : other);
				LoggerFactory.getLoggerFactory().getLogger().debug(
						"otherToCompare is null: " + otherToCompare == null + "length: " + otherToCompare.length);

				// Reflection failures while turning one side into a number are caught below, and
				// the method then returns null.
				return equalizeAndcompare((Comparable) thisToCompare, Arrays.copyOf(otherToCompare, otherToCompare.length, Comparable[].class));

			} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				LoggerFactory.getLoggerFactory().getLogger().error(e);

			}

		} else {
			// The multi-value enum branch expects both values to be List<IEnumValue> and yields
			// exactly one entry.
			return new int[] { compareAsList((List<IEnumValue>) thisToCompare, (List<IEnumValue>) otherToCompare[0]) };
		}
		// Reached only after a conversion failure was logged.
		return null;

	}

	/**
	 * The type of the first other value decides the conversion. Example: this Integer 5 against
	 * {"7"} makes the other side Integer 7, so compare gives {-1}.
	 */
	private int[] equalizeAndcompare(final Comparable thisToCompare, Comparable[] otherToCompare) throws NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		Comparable thisAltered = thisToCompare;
		if (thisAltered instanceof Number && !(otherToCompare[0] instanceof Number)) {
			for (int i = 0; i < otherToCompare.length; i++) {
				LoggerFactory.getLoggerFactory().getLogger().debug(" running 1");
				otherToCompare[i] = moveToNumber(otherToCompare[i], thisAltered.getClass());
				LoggerFactory.getLoggerFactory().getLogger().debug(" run 1");

			}
		}
		if (!(thisAltered instanceof Number) && otherToCompare[0] instanceof Number) {

			LoggerFactory.getLoggerFactory().getLogger().debug(" running 2" + otherToCompare[0]);
			thisAltered = moveToNumber(thisAltered, otherToCompare[0].getClass());

			LoggerFactory.getLoggerFactory().getLogger().debug(" run");

		}
		return compare(thisAltered, otherToCompare);

	}

	/**
	 * A null input stays null. Otherwise the value must itself be a String, because it is passed
	 * to the String constructor of newClass; any other type makes newInstance throw
	 * IllegalArgumentException.
	 */
	private Comparable moveToNumber(final Comparable toChange, final Class<?> newClass) throws NoSuchMethodException,
			SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		if (toChange == null)
		{
			LoggerFactory.getLoggerFactory().getLogger().debug("toChange is null");

			return null;
		}
		LoggerFactory.getLoggerFactory().getLogger().debug("toChange:" + toChange.getClass().getName());
		LoggerFactory.getLoggerFactory().getLogger().debug("newClass:" + newClass.getName());

		Constructor constr = newClass.getConstructor(new Class[] { String.class });
		GenericUtils.logArray("constructor", constr.getParameterTypes());

		return (Comparable) constr.newInstance(toChange);

	}

	/**
	 * Example: this Double 5.0 against {4.0, 5.0} gives {1, 0}.
	 */
	private int[] compare(Comparable thisToCompare, Comparable[] otherToCompare) {
		int[] result = new int[otherToCompare.length];
		for (int i = 0; i < otherToCompare.length; i++) {
			LoggerFactory.getLoggerFactory().getLogger().debug("otherToCompare[" + i + "] is null?" + otherToCompare[i] == null);

			// A null on this side gives 0 when the other entry is null too and -1 when it exists; a
			// null other entry opposite a value gives -1.
			result[i] = thisToCompare == null ? (otherToCompare[i] == null ? 0 : -1) : otherToCompare == null || otherToCompare[i] == null ? -1 : thisToCompare.compareTo(otherToCompare[i]);
		}

		return result;
	}

	/**
	 * In case the value is a constant instead of a field, converts it according to the data type of the other side's field.
	 * 
	 * @param value
	 * @param comparableObject
	 * @return
	 */
	private Comparable[] findValueByOther(final String value, final ComparableObject comparableObject) {
		// If both sides are constants, the value stays one unconverted String.
		if (comparableObject.getField() == null)
			return new Comparable[] { value };
		switch (comparableObject.getField().getDataType()) {

		case BOOLEAN_TYPE:
			// Boolean(String) is true only for "true", ignoring case; any other text gives false.
			return new Comparable[] { new Boolean(value) };
		case CURRENCY_TYPE:
			return castValues(Double.class, value);
		// Dates are normalised by GenericUtils.formatDate and then converted to long values by
		// GenericUtils.convertDateToLong.
		case DATE_TYPE: {
			return GenericUtils.convertDateToLong(GenericUtils.formatDate(value));
		}
		case FLOAT_TYPE:
			return castValues(Double.class, value);
		case INTEGER_TYPE:
			return castValues(Integer.class, value);
		// String types keep commas as part of one value, while enum types split on them.
		case LARGE_STRING_TYPE:
			return new String[] { value };
		case STRING_TYPE:
			return new String[] { value };
		case MEDIUM_STRING_TYPE:
			return new String[] { value };
		case ENUM_TYPE:
			return value.split("\\,");
		case MULTI_VALUE_ENUM:
			return value.split("\\,");

		default:

			LoggerFactory.getLoggerFactory().getLogger().debug(getFieldName() + " is of a unknown Type: " + comparableObject.getField().getDataType());
			return new String[] { value };
		}

	}

	/**
	 * Example: "1.5,2" with Double gives {1.5, 2.0}. If any part is rejected by the constructor,
	 * such as "abc", the whole result is null after logging.
	 */
	private Comparable[] castValues(final Class valueClass, final String value) {
		try {
			String[] values = value.split("\\,");
			Constructor constr = valueClass.getConstructor(new Class[] { String.class });
			Comparable[] result = new Comparable[values.length];

			for (int i = 0; i < values.length; i++) {
				result[i] = (Comparable) constr.newInstance(values[i]);
			}
			return result;
		} catch (Exception ex) {
			LoggerFactory.getLoggerFactory().getLogger().error(ex);

			return null;
		}
	}

	/**
	 * Returns 0 when every left value appears in the right list, in any order, and -1 otherwise;
	 * it never returns a positive number. An empty left list gives 0.
	 */
	private int compareAsList(List<IEnumValue> leftToCompare, List<IEnumValue> rightToCompare) {
		boolean tmpresult = true;
		for (IEnumValue leftValue : leftToCompare) {
			tmpresult = tmpresult && findValueInList(leftValue, rightToCompare);
		}
		return tmpresult ? 0 : -1;

	}

	/**
	 * Matches by IEnumValue.equals and stops at the first match.
	 */
	private boolean findValueInList(IEnumValue leftValue, List<IEnumValue> rightToCompare) {
		for (IEnumValue rigthValue : rightToCompare) {
			if (leftValue.equals(rigthValue))
				return true;
		}
		return false;
	}

	public IGRCObject getGrcObject() {
		return grcObject;
	}

	public void setGrcObject(IGRCObject grcObject) {
		this.grcObject = grcObject;
	}

	public IField getField() {
		return field;
	}

	public void setField(IField field) {
		this.field = field;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * If the detailed comparison returns null after a conversion failure, indexing it throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(ComparableObject o) {

		return compareTo(o, true, true)[0];
	}
}
