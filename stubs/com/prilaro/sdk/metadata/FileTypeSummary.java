package com.prilaro.sdk.metadata;

/** Stand-in for the host's file type: an extension (without its dot) and a MIME type, named "extension (MIME type)". */
public class FileTypeSummary {

	private final String extension;
	private final String mimeType;

	FileTypeSummary(String extension, String mimeType) {
		this.extension = extension;
		this.mimeType = mimeType;
	}

	public FileTypeId getFileTypeId() {
		return new FileTypeId(extension + " (" + mimeType + ")");
	}

	public String getMimeType() {
		return mimeType;
	}
}
