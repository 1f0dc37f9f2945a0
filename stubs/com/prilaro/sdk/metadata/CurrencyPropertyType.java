package com.prilaro.sdk.metadata;

/** Stand-in for the host's currency field definition: amount, currency and rate in one field. */
public class CurrencyPropertyType extends PropertyType {

	public CurrencyPropertyType(long id, BundleType bundleType, String name) {
		super(id, bundleType, name, 5, null);
	}

	/** The currency part of the field: its default is the base currency. */
	public PropertyType getLocalCodeProperty() {
		PropertyType code = new PropertyType(getPropertyTypeId().getId(), getBundleType(), getName(), 1, null);
		code.defaultValue = com.prilaro.sdk.HostStore.get().currencies.values().iterator().next().getCurrencyId().getId();
		return code;
	}

	/** The store's currency fields show amount and currency apart. */
	public boolean getIsTwoField() {
		return true;
	}
}
