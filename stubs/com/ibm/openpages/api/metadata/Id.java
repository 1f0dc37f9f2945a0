package com.ibm.openpages.api.metadata;

/** Stand-in for the host's id of an object, type, field or workflow item: a number of the store. */
public final class Id {

	private final long id;

	public Id(long id) {
		this.id = id;
	}

	/** The store's number. */
	public long longValue() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Id && ((Id) other).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
