package com.prilaro.sdk.metadata;

/** Stand-in for one value of the host's enumeration: its name and integer value. */
public class EnumVal {

	private final String name;
	private final Integer value;

	public EnumVal(String name, Integer value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Integer getValue() {
		return value;
	}
}
