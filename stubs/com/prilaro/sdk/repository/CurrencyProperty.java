package com.prilaro.sdk.repository;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.PropertyType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a currency field: the local amount, its currency (an Integer currency id), the
 * exchange rate, and the base amount (local amount x rate) in the base currency.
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

	/** Derived: the local amount times the exchange rate, kept at the base currency's fraction digits. */
	public Property getBaseAmountProperty() {
		Object amount = localAmount.getValue();
		Object rate = exchangeRate.getValue();
		int digits = HostStore.get().currencies.values().iterator().next().getFractionDigits();
		return new Property(amount == null ? null : BigDecimal.valueOf((Double) amount).multiply(BigDecimal.valueOf(rate == null ? 1.0 : (Double) rate))
				.setScale(digits, RoundingMode.HALF_UP).doubleValue(), localAmount.getPropertyType());
	}

	/** The base currency's id. */
	public Property getBaseCodeProperty() {
		return new Property(HostStore.get().currencies.values().iterator().next().getCurrencyId().getId(), localCode.getPropertyType());
	}

	public void setLocalCode(Integer code) {
		localCode.setValue(code);
	}

	public void setLocalAmount(BigDecimal amount) {
		localAmount.setValue(amount);
	}

	public void setExchangeRate(BigDecimal rate) {
		exchangeRate.setValue(rate);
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
