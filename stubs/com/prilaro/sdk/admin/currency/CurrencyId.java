package com.prilaro.sdk.admin.currency;

/** Stand-in for the host's currency id. */
public class CurrencyId {

	private final int id;

	public CurrencyId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CurrencyId && ((CurrencyId) other).id == id;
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
