package com.prilaro.sdk.metadata;

/** Stand-in for the host's file type. */
public class FileTypeSummary {

	private final FileTypeId fileTypeId;

	FileTypeSummary(FileTypeId fileTypeId) {
		this.fileTypeId = fileTypeId;
	}

	public FileTypeId getFileTypeId() {
		return fileTypeId;
	}
}
