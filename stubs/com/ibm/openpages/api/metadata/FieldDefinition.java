package com.ibm.openpages.api.metadata;

import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.PropertyType;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's field definition: a view of the store's field of a bundle. */
public class FieldDefinition implements IFieldDefinition {

	private final PropertyType type;

	public FieldDefinition(PropertyType type) {
		this.type = type;
	}

	@Override
	public Id getId() {
		return new Id(type.getPropertyTypeId().getId());
	}

	/** "Bundle:Field". */
	public String getName() {
		return type.getBundleType().getName() + ":" + type.getName();
	}

	/** The store's data types: 1 integer, 2 float, 3 string, 4 date, 5 currency, 7 enum (multi-valued: multi), 11 text. */
	public DataType getDataType() {
		switch (type.getDataType()) {
		case 1:
			return DataType.INTEGER_TYPE;
		case 2:
			return DataType.FLOAT_TYPE;
		case 4:
			return DataType.DATE_TYPE;
		case 5:
			return DataType.CURRENCY_TYPE;
		case 7:
			return type.getIsMultiValued() ? DataType.MULTI_VALUE_ENUM : DataType.ENUM_TYPE;
		case 11:
			return DataType.LARGE_STRING_TYPE;
		default:
			return DataType.STRING_TYPE;
		}
	}

	@Override
	public List<IEnumValue> getEnumValues() {
		List<IEnumValue> values = new ArrayList<IEnumValue>();
		if (type.getEnumType() != null) {
			for (EnumVal val : type.getEnumType().getValues()) {
				values.add(new EnumValue(val));
			}
		}
		return values;
	}

	@Override
	public IEnumValue getEnumValue(String name) {
		for (IEnumValue value : getEnumValues()) {
			if (value.getName().equals(name)) {
				return value;
			}
		}
		return null;
	}
}
