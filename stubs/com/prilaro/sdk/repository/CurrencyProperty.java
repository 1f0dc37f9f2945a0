package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.PropertyType;

/**
 * Stand-in for a currency field: the local amount, its currency (an Integer currency id) and the
 * exchange rate.
 */
public class CurrencyProperty extends Property {

	private final Property localAmount;
	private final Property localCode;
	private final Property exchangeRate;

	public CurrencyProperty(PropertyType propertyType) {
		super(propertyType);
		String bundle = propertyType.getBundleName();
		String name = propertyType.getName();
		long id = propertyType.getPropertyTypeId().getId();
		localAmount = new Property(new PropertyType(id, bundle, name, 2, null));
		localCode = new Property(new PropertyType(id, bundle, name, 1, null));
		exchangeRate = new Property(new PropertyType(id, bundle, name, 2, null));
	}

	public Property getLocalAmountProperty() {
		return localAmount;
	}

	public Property getLocalCodeProperty() {
		return localCode;
	}

	public Property getExchangeRateProperty() {
		return exchangeRate;
	}

	/** The local amount stands for the field's value. */
	@Override
	public Object getValue() {
		return localAmount.getValue();
	}

	@Override
	public void setValue(Object value) {
		localAmount.setValue(value);
	}

	@Override
	public Property copy() {
		CurrencyProperty copy = new CurrencyProperty(getPropertyType());
		copy.localAmount.setValue(localAmount.getValue());
		copy.localCode.setValue(localCode.getValue());
		copy.exchangeRate.setValue(exchangeRate.getValue());
		return copy;
	}
}
