package com.prilaro.sdk.metadata;

/** Stand-in for the host's FileType id. */
public class FileTypeId {

	private final long id;

	public FileTypeId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FileTypeId && ((FileTypeId) other).id == id;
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
