package com.prilaro.sdk.search;

/** Stand-in for the host's value of a search condition. */
public class Value {

	private final Object value;

	public Value(int value) {
		this.value = value;
	}

	public Value(double value) {
		this.value = value;
	}

	public Value(String value) {
		this.value = value;
	}

	Object get() {
		return value;
	}
}
