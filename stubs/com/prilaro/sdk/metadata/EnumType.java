package com.prilaro.sdk.metadata;

import java.util.ArrayList;

/** Stand-in for the host's enumeration of a field: its values in order. */
public class EnumType {

	private final ArrayList<EnumVal> values = new ArrayList<EnumVal>();

	public ArrayList<EnumVal> getValues() {
		return values;
	}

	/** The entry with this value, or null. */
	public EnumVal getValueByValue(int value) {
		for (EnumVal val : values) {
			if (val.getValue() == value) {
				return val;
			}
		}
		return null;
	}

	/** The store's enumerations have no names of their own. */
	public String getName() {
		return null;
	}
}
