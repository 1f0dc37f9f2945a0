package com.cognos.developer.schemas.bibus._3;

import java.util.Arrays;

/** Stand-in for a report parameter of the report server: its name and values. */
public class ParameterValue {

	private final String name;
	private final String[] values;

	public ParameterValue(String name, String[] values) {
		this.name = name;
		this.values = values;
	}

	@Override
	public String toString() {
		return name + "=" + Arrays.toString(values);
	}
}
