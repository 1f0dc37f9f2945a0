package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.PropertyType;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a currency field: the local amount, its currency (an Integer currency id) and the
 * exchange rate.
 */
public class CurrencyProperty extends Property {

	private final Property localAmount;
	private final Property localCode;
	private final Property exchangeRate;

	public CurrencyProperty(PropertyType propertyType) {
		super(null, propertyType);
		long id = propertyType.getPropertyTypeId().getId();
		localAmount = new Property(null, new PropertyType(id, propertyType.getBundleType(), propertyType.getName(), 2, null));
		localCode = new Property(null, new PropertyType(id, propertyType.getBundleType(), propertyType.getName(), 1, null));
		exchangeRate = new Property(null, new PropertyType(id, propertyType.getBundleType(), propertyType.getName(), 2, null));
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
		return localAmount == null ? null : localAmount.getValue();
	}

	@Override
	public void setValue(Object value) {
		if (localAmount != null) {
			localAmount.setValue(value);
		}
	}

	@Override
	List<Object> state() {
		return Arrays.asList(localAmount.getValue(), localCode.getValue(), exchangeRate.getValue());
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
