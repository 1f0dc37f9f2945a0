package com.ibm.openpages.api.metadata;

import com.prilaro.sdk.metadata.EnumVal;

/** Stand-in for the host's enum value: a view of the store's enum entry. */
public class EnumValue implements IEnumValue {

	private final EnumVal val;

	public EnumValue(EnumVal val) {
		this.val = val;
	}

	public EnumVal enumVal() {
		return val;
	}

	@Override
	public String getName() {
		return val.getName();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EnumValue && ((EnumValue) other).val.getEnumValId().equals(val.getEnumValId());
	}

	@Override
	public int hashCode() {
		return val.getEnumValId().hashCode();
	}

	@Override
	public String toString() {
		return val.getName();
	}
}
