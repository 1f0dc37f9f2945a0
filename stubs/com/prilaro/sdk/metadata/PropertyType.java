package com.prilaro.sdk.metadata;

/**
 * Stand-in for the host's field definition. Data types as the callers test them: 1 integer,
 * 2 float, 3 string, 4 date, 5 currency, 7 enum, 11 large text. An enum field may be multi-valued:
 * its value is then the list of its enum values.
 */
public class PropertyType {

	private final PropertyTypeId id;
	private final BundleType bundleType;
	private final String name;
	private final int dataType;
	private final EnumType enumType;
	private final boolean multiValued;
	Object defaultValue;

	public PropertyType(long id, BundleType bundleType, String name, int dataType, EnumType enumType) {
		this(id, bundleType, name, dataType, enumType, false);
	}

	public PropertyType(long id, BundleType bundleType, String name, int dataType, EnumType enumType, boolean multiValued) {
		this.id = new PropertyTypeId(id);
		this.bundleType = bundleType;
		this.name = name;
		this.dataType = dataType;
		this.enumType = enumType;
		this.multiValued = multiValued;
	}

	public PropertyTypeId getPropertyTypeId() {
		return id;
	}

	public BundleType getBundleType() {
		return bundleType;
	}

	public String getName() {
		return name;
	}

	public int getDataType() {
		return dataType;
	}

	/** The store's fields have no default values, but for the currency of a currency field. */
	public Object getDefaultValue() {
		return defaultValue;
	}

	/** An enum field that holds a list of values. */
	public boolean getIsMultiValued() {
		return multiValued;
	}

	/** The enum values of an enum field, null for other fields. */
	public EnumType getEnumType() {
		return enumType;
	}
}
