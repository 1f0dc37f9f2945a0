package com.prilaro.sdk.repository;

/** Stand-in for the host's location of a file version's content. */
public class FileLocation {

	private final byte[] content;

	FileLocation(byte[] content) {
		this.content = content;
	}

	public void read(java.io.OutputStream out) throws java.io.IOException {
		out.write(content);
	}
}
