package com.prilaro.sdk.metadata;

/** Stand-in for the host's currency field definition: amount, currency and rate in one field. */
public class CurrencyPropertyType extends PropertyType {

	public CurrencyPropertyType(long id, BundleType bundleType, String name) {
		super(id, bundleType, name, 5, null);
	}

	/** The store's currency fields show amount and currency apart. */
	public boolean getIsTwoField() {
		return true;
	}
}
