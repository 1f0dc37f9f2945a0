package com.prilaro.sdk.common;

/** Stand-in for the host's error message number. */
public class ErrorMessageId {

	private final int id;

	public ErrorMessageId(int id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ErrorMessageId && ((ErrorMessageId) other).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
