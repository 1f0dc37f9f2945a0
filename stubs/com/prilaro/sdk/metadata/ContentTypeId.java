package com.prilaro.sdk.metadata;

/** Stand-in for the host's content type id. */
public class ContentTypeId {

	private final long id;

	public ContentTypeId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ContentTypeId && ((ContentTypeId) other).id == id;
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
