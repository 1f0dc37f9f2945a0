package com.prilaro.sdk.common;

/** Stand-in for the host's error message: its text, with {n} places for parameters. */
public class ErrorMessage {

	private final String text;

	public ErrorMessage(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
