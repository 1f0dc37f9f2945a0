package com.ibm.openpages.api.resource;

import com.ibm.openpages.api.configuration.CurrencyView;
import com.ibm.openpages.api.configuration.ICurrency;
import com.ibm.openpages.api.metadata.DataType;
import com.ibm.openpages.api.metadata.EnumValue;
import com.ibm.openpages.api.metadata.FieldDefinition;
import com.ibm.openpages.api.metadata.IEnumValue;
import com.ibm.openpages.api.metadata.IFieldDefinition;
import com.ibm.openpages.api.metadata.Id;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.admin.currency.Currency;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the host's field values of the newer API: thin views of the store's values of an
 * object, one class per data type. Reading and setting goes to the object's value itself.
 */
public class Fields {

	/** The view of a value, by its field's data type. */
	public static Field of(Property property) {
		FieldDefinition definition = new FieldDefinition(property.getPropertyType());
		switch (definition.getDataType()) {
		case ENUM_TYPE:
			return new EnumField(property, definition);
		case MULTI_VALUE_ENUM:
			return new MultiEnumField(property, definition);
		case DATE_TYPE:
			return new DateField(property, definition);
		case INTEGER_TYPE:
			return new IntegerField(property, definition);
		case FLOAT_TYPE:
			return new FloatField(property, definition);
		case CURRENCY_TYPE:
			return new CurrencyField(property, definition);
		default:
			return new StringField(property, definition);
		}
	}

	/** A field value: its definition, its value as the newer API types it, and setting it from text. */
	public abstract static class Field implements IField {

		final Property property;
		private final FieldDefinition definition;

		Field(Property property, FieldDefinition definition) {
			this.property = property;
			this.definition = definition;
		}

		@Override
		public Id getId() {
			return definition.getId();
		}

		@Override
		public String getName() {
			return definition.getName();
		}

		@Override
		public DataType getDataType() {
			return definition.getDataType();
		}

		@Override
		public IFieldDefinition getFieldDefinition() {
			return definition;
		}

		/** The value as the newer API types it: IEnumValue(s), Date, Integer, Double or String. */
		public abstract Object value();

		/** Sets the value from text: an enum name, a yyyy-mm-dd date, a number or the text; null clears it. */
		public abstract void set(String text);

		@Override
		public String toString() {
			return getName() + "=" + value();
		}
	}

	static class EnumField extends Field implements IEnumField {

		EnumField(Property property, FieldDefinition definition) {
			super(property, definition);
		}

		@Override
		public IEnumValue getEnumValue() {
			Integer value = (Integer) property.getValue();
			return value == null ? null : new EnumValue(property.getPropertyType().getEnumType().getValueByValue(value));
		}

		@Override
		public void setEnumValue(IEnumValue value) {
			property.setValue(value == null ? null : ((EnumValue) value).enumVal().getValue());
		}

		@Override
		public Object value() {
			return getEnumValue();
		}

		@Override
		public void set(String text) {
			IEnumValue value = text == null ? null : getFieldDefinition().getEnumValue(text);
			if (text != null && value == null) {
				throw new IllegalArgumentException(getName() + " has no value " + text);
			}
			setEnumValue(value);
		}
	}

	static class MultiEnumField extends Field implements IMultiEnumField {

		MultiEnumField(Property property, FieldDefinition definition) {
			super(property, definition);
		}

		@Override
		public List<IEnumValue> getEnumValues() {
			List<IEnumValue> values = new ArrayList<IEnumValue>();
			if (property.getValue() != null) {
				for (Object value : (List<?>) property.getValue()) {
					values.add(new EnumValue(property.getPropertyType().getEnumType().getValueByValue((Integer) value)));
				}
			}
			return values;
		}

		@Override
		public void setEnumValues(List<IEnumValue> values) {
			List<Integer> stored = new ArrayList<Integer>();
			for (IEnumValue value : values) {
				stored.add(((EnumValue) value).enumVal().getValue());
			}
			property.setValue(stored);
		}

		@Override
		public Object value() {
			return getEnumValues();
		}

		@Override
		public void set(String text) {
			List<IEnumValue> values = new ArrayList<IEnumValue>();
			for (String name : text == null ? new String[0] : text.split(",")) {
				IEnumValue value = getFieldDefinition().getEnumValue(name.trim());
				if (value == null) {
					throw new IllegalArgumentException(getName() + " has no value " + name);
				}
				values.add(value);
			}
			setEnumValues(values);
		}
	}

	static class DateField extends Field implements IDateField {

		DateField(Property property, FieldDefinition definition) {
			super(property, definition);
		}

		@Override
		public Date getValue() {
			return (Date) property.getValue();
		}

		@Override
		public void setValue(Date value) {
			property.setValue(value);
		}

		@Override
		public Object value() {
			return getValue();
		}

		@Override
		public void set(String text) {
			setValue(text == null ? null : Timestamp.valueOf(LocalDate.parse(text.trim()).atStartOfDay()));
		}
	}

	static class IntegerField extends Field implements IIntegerField {

		IntegerField(Property property, FieldDefinition definition) {
			super(property, definition);
		}

		@Override
		public Integer getValue() {
			return (Integer) property.getValue();
		}

		@Override
		public void setValue(Integer value) {
			property.setValue(value);
		}

		@Override
		public Object value() {
			return getValue();
		}

		@Override
		public void set(String text) {
			setValue(text == null ? null : Integer.valueOf(text.trim()));
		}
	}

	static class FloatField extends Field implements IFloatField {

		FloatField(Property property, FieldDefinition definition) {
			super(property, definition);
		}

		@Override
		public Double getValue() {
			return (Double) property.getValue();
		}

		@Override
		public void setValue(Double value) {
			property.setValue(value);
		}

		@Override
		public Object value() {
			return getValue();
		}

		@Override
		public void set(String text) {
			setValue(text == null ? null : Double.valueOf(text.trim()));
		}
	}

	static class StringField extends Field implements IStringField {

		StringField(Property property, FieldDefinition definition) {
			super(property, definition);
		}

		@Override
		public String getValue() {
			return (String) property.getValue();
		}

		@Override
		public void setValue(String value) {
			property.setValue(value);
		}

		@Override
		public Object value() {
			return getValue();
		}

		@Override
		public void set(String text) {
			setValue(text);
		}
	}

	/** The local amount stands for the value. */
	static class CurrencyField extends Field implements ICurrencyField {

		CurrencyField(Property property, FieldDefinition definition) {
			super(property, definition);
		}

		private CurrencyProperty currency() {
			return (CurrencyProperty) property;
		}

		@Override
		public Double getLocalAmount() {
			return (Double) currency().getLocalAmountProperty().getValue();
		}

		@Override
		public void setLocalAmount(Double amount) {
			currency().getLocalAmountProperty().setValue(amount);
		}

		@Override
		public ICurrency getLocalCurrency() {
			for (Currency known : HostStore.get().currencies.values()) {
				if (Integer.valueOf(known.getCurrencyId().getId()).equals(currency().getLocalCodeProperty().getValue())) {
					return new CurrencyView(known);
				}
			}
			return null;
		}

		@Override
		public void setExchangeRate(double rate) {
			currency().getExchangeRateProperty().setValue(rate);
		}

		@Override
		public Object value() {
			return getLocalAmount();
		}

		@Override
		public void set(String text) {
			setLocalAmount(text == null ? null : Double.valueOf(text.trim()));
		}
	}

	/** The id column of a query row. */
	public static class IdField implements IIdField {

		private final Id id;

		public IdField(Id id) {
			this.id = id;
		}

		@Override
		public Id getValue() {
			return id;
		}

		/** A query column has no field definition. */
		@Override
		public Id getId() {
			return null;
		}

		@Override
		public String getName() {
			return "Resource ID";
		}

		@Override
		public DataType getDataType() {
			return DataType.ID_TYPE;
		}

		@Override
		public IFieldDefinition getFieldDefinition() {
			return null;
		}

		@Override
		public String toString() {
			return "Resource ID=" + id;
		}
	}
}
