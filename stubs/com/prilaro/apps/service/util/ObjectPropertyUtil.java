package com.prilaro.apps.service.util;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

/** Stand-in for the host's field helpers: path lookup of fields and enum name <-> value. */
public class ObjectPropertyUtil {

	/** The resource's field at "Bundle.Field" or "Bundle:Field"; an unknown path throws. */
	public static Property findPropertyByPath(String path, Resource resource, OpenpagesSession session) throws Exception {
		PropertyType type = resource.getContentType().findPropertyType(path);
		if (type == null) {
			throw new Exception("Field " + path + " not found on " + resource.getContentType().getName());
		}
		return resource.getProperty(type);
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
}
