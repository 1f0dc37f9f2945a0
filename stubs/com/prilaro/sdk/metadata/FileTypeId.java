package com.prilaro.sdk.metadata;

/** Stand-in for the host's id of a file type: its name, e.g. "pdf (application/pdf)". */
public class FileTypeId {

	private final String name;

	FileTypeId(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
