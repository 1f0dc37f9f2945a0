package com.prilaro.apps.common.util;

import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.Bundle;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's helpers that build bundles of field values. */
public class BundlePropertyUtil {

	/** A bundle of the type with an empty value for each of its fields. */
	public static Bundle createBundle(BundleType bundleType) {
		List<Property> properties = new ArrayList<Property>();
		for (PropertyType type : bundleType.getPropertyTypes()) {
			properties.add(createProperty(type, null));
		}
		return new Bundle(properties, bundleType);
	}

	/** The bundle type of this name among those given, or null. */
	public static BundleType findBundleType(String name, List<BundleType> bundleTypes) {
		for (BundleType bundleType : bundleTypes) {
			if (bundleType.getName().equals(name)) {
				return bundleType;
			}
		}
		return null;
	}

	public static PropertyType findPropertyType(String name, List<PropertyType> types) {
		return ObjectPropertyUtil.findPropertyType(name, types);
	}

	/** A value of the field (the amount, for a currency field). */
	public static Property createProperty(PropertyType type, Object value) {
		Property property = type.getDataType() == 5 ? new CurrencyProperty(type) : new Property(null, type);
		property.setValue(value);
		return property;
	}
}
