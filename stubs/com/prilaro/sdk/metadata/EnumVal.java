package com.prilaro.sdk.metadata;

/** Stand-in for one value of the host's enumeration: its name and integer value. */
public class EnumVal {

	private final EnumValId id;
	private final String name;
	private final Integer value;

	public EnumVal(long id, String name, Integer value) {
		this.id = new EnumValId(id);
		this.name = name;
		this.value = value;
	}

	/** The place of the value in its list, from 1. */
	public int getObjectOrder() {
		return value;
	}

	/** The store's values are all shown. */
	public boolean getIsHidden() {
		return false;
	}

	public EnumValId getEnumValId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getValue() {
		return value;
	}
}
