package com.prilaro.sdk.metadata;

/** Stand-in for the host's content type summary: its id, name and category. */
public class ContentTypeSummary {

	private final ContentTypeId id;
	private final String name;
	private String folderName;

	public ContentTypeSummary(long id, String name) {
		this.id = new ContentTypeId(id);
		this.name = name;
	}

	public ContentTypeId getContentTypeId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The folder under which objects of this type are filed. */
	public String getRootFolderPath() {
		return "/_op_sox/Project/Default/" + (name.equals("SOXBusEntity") ? "BusinessEntity" : "ICDocumentation/" + (folderName == null ? name : folderName));
	}

	/** The store puts every type in one category. */
	public int getCategoryId() {
		return 1;
	}

	/** Files the type's objects in the folder of this name under ICDocumentation instead of the type's name. */
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
}
