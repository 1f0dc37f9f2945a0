package com.prilaro.apps.service.util;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.BundleTypeNotFoundException;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.metadata.PropertyTypeNotFoundException;
import com.prilaro.sdk.repository.Bundle;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's field helpers: path lookup of fields and enum name <-> value. */
public class ObjectPropertyUtil {

	/** The resource's field at "Bundle.Field" or "Bundle:Field"; an unknown bundle or field throws. */
	public static Property findPropertyByPath(String path, Resource resource, OpenpagesSession session)
			throws BundleTypeNotFoundException, PropertyTypeNotFoundException {
		String[] parts = path.trim().split("[.:]", 2);
		session.getMetaDataService().getBundleTypeId(parts[0].trim());
		PropertyType type = resource.getContentType().findPropertyType(path);
		if (type == null) {
			throw new PropertyTypeNotFoundException(path + " on " + resource.getContentType().getName());
		}
		return resource.getProperty(type);
	}

	/** The resource's field with this id; one its type doesn't have throws. */
	public static Property findProperty(PropertyTypeId id, Resource resource, OpenpagesSession session)
			throws BundleTypeNotFoundException, PropertyTypeNotFoundException {
		for (PropertyType type : resource.getContentType().getPropertyTypes()) {
			if (type.getPropertyTypeId().equals(id)) {
				return resource.getProperty(type);
			}
		}
		throw new PropertyTypeNotFoundException(id + " on " + resource.getContentType().getName());
	}

	/** The field of the bundles at "Bundle.Field", or null. */
	public static PropertyType findPropertyTypeByPath(String path, List<BundleType> bundles) {
		String[] parts = path.trim().split("[.:]", 2);
		for (BundleType bundle : bundles) {
			for (PropertyType type : bundle.getPropertyTypes()) {
				if (bundle.getName().equals(parts[0].trim()) && type.getName().equals(parts[1].trim())) {
					return type;
				}
			}
		}
		return null;
	}

	/** The fields ("Bundle.Field") that the operation under way changed on the resource (and "versions" for new content). */
	public static List<String> getModifiedFields(Resource resource) {
		List<String> fields = new ArrayList<String>();
		for (PropertyType type : resource.getModifiedTypes()) {
			fields.add(type.getBundleType().getName() + "." + type.getName());
		}
		if (resource.isContentModified()) {
			fields.add("versions");
		}
		return fields;
	}

	/** Saves the bundles' values on the object, as a check-out and check-in would. */
	public static void saveBundles(ResourceId id, List<Bundle> bundles, String comment, OpenpagesSession session) throws Exception {
		RepositoryService rs = session.getRepositoryService();
		Resource resource = rs.checkoutFile(id);
		for (Bundle bundle : bundles) {
			for (Property property : bundle.getProperties()) {
				Property target = resource.getProperty(property.getPropertyType());
				target.setValue(property.getValue());
				if (property instanceof CurrencyProperty) {
					((CurrencyProperty) target).getLocalCodeProperty().setValue(((CurrencyProperty) property).getLocalCodeProperty().getValue());
					((CurrencyProperty) target).getExchangeRateProperty().setValue(((CurrencyProperty) property).getExchangeRateProperty().getValue());
				}
			}
		}
		rs.checkinFile(resource, null);
	}

	/** The value of the enum entry with this name, or null. */
	public static Integer findEnumValue(String name, EnumType enumType) {
		for (EnumVal val : enumType.getValues()) {
			if (val.getName().equals(name)) {
				return val.getValue();
			}
		}
		return null;
	}

	/** The name of the enum entry with this value, or null. */
	public static String findEnumValNameByValue(Integer value, EnumType enumType) {
		for (EnumVal val : enumType.getValues()) {
			if (val.getValue().equals(value)) {
				return val.getName();
			}
		}
		return null;
	}

	/** The field of this name among those given, or null. */
	public static PropertyType findPropertyType(String name, List<PropertyType> types) {
		for (PropertyType type : types) {
			if (type.getName().equals(name)) {
				return type;
			}
		}
		return null;
	}

	/** The value of the field of the bundle named so among the bundles given, or null. */
	public static Property findProperty(String bundleName, String name, ArrayList<Bundle> bundles) {
		for (Bundle bundle : bundles) {
			if (bundle.getBundleType().getName().equals(bundleName) && bundle.getProperty(name) != null) {
				return bundle.getProperty(name);
			}
		}
		return null;
	}
}
