package com.ibm.openpages.api.resource.util;

import com.ibm.openpages.api.resource.Fields;
import com.ibm.openpages.api.resource.GRCObject;
import com.ibm.openpages.api.resource.GRCObjectFilter;
import com.ibm.openpages.api.resource.IField;
import com.ibm.openpages.api.resource.IGRCObject;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.Resource;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's helpers over objects of the newer API. */
public class ResourceUtil {

	/** The fields whose values differ from those the object had when it was read (all set fields of a new one). */
	public static List<IField> getModifiedFields(IGRCObject object) {
		Resource resource = ((GRCObject) object).resource();
		List<IField> fields = new ArrayList<IField>();
		for (PropertyType type : resource.getModifiedTypes()) {
			fields.add(Fields.of(resource.getProperty(type)));
		}
		return fields;
	}

	/** Sets the field from text: an enum value's name, a yyyy-mm-dd date, a number or the text itself. */
	public static void setFieldValue(IField field, String value) {
		((Fields.Field) field).set(value);
	}

	/** The value the field had when the object was read (null for a new object), typed as the field's value. */
	public static Object getOriginalValueForField(String fieldName, IGRCObject object) {
		Resource original = ((GRCObject) object).resource().getOriginal();
		IField field = original == null ? null : new GRCObject(original, new GRCObjectFilter()).getField(fieldName);
		return field == null ? null : ((Fields.Field) field).value();
	}
}
