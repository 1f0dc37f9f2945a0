package com.prilaro.sdk.repository;

/** Stand-in for the host's view of a folder or object: its folder path. */
public class ResourceView {

	private final String fullPath;

	ResourceView(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getFullPath() {
		return fullPath;
	}
}
