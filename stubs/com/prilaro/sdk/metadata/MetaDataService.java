package com.prilaro.sdk.metadata;

import com.prilaro.sdk.HostStore;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's metadata service over the store's types, bundles and fields. */
public class MetaDataService {

	public ContentType getContentType(String name) throws ContentTypeNotFoundException {
		ContentType type = HostStore.get().types.get(name);
		if (type == null) {
			throw new ContentTypeNotFoundException(name);
		}
		return type;
	}

	public ContentType getContentType(ContentTypeId id) {
		for (ContentType type : HostStore.get().types.values()) {
			if (type.getContentTypeId().equals(id)) {
				return type;
			}
		}
		return null;
	}

	public String getContentTypeNameForId(ContentTypeId id) {
		return getContentType(id).getName();
	}

	public ContentTypeId getContentTypeId(String name) throws ContentTypeNotFoundException {
		return getContentType(name).getContentTypeId();
	}

	public ContentTypeSummary getContentTypeSummary(String name) throws ContentTypeNotFoundException {
		return getContentType(name);
	}

	public ContentTypeSummary getContentTypeSummary(ContentTypeId id) {
		return getContentType(id);
	}

	public BundleType getBundleType(String name) throws BundleTypeNotFoundException {
		BundleType bundle = HostStore.get().bundles.get(name);
		if (bundle == null) {
			throw new BundleTypeNotFoundException(name);
		}
		return bundle;
	}

	public BundleTypeId getBundleTypeId(String name) throws BundleTypeNotFoundException {
		return getBundleType(name).getBundleTypeId();
	}

	public PropertyType getPropertyType(BundleTypeId bundleId, String name) throws PropertyTypeNotFoundException {
		for (BundleType bundle : HostStore.get().bundles.values()) {
			for (PropertyType type : bundle.getPropertyTypes()) {
				if (bundle.getBundleTypeId().equals(bundleId) && type.getName().equals(name)) {
					return type;
				}
			}
		}
		throw new PropertyTypeNotFoundException(name);
	}

	public PropertyTypeId getPropertyTypeId(BundleTypeId bundleId, String name) throws PropertyTypeNotFoundException {
		return getPropertyType(bundleId, name).getPropertyTypeId();
	}

	public PropertyType getPropertyType(PropertyTypeId id) throws PropertyTypeNotFoundException {
		for (BundleType bundle : HostStore.get().bundles.values()) {
			for (PropertyType type : bundle.getPropertyTypes()) {
				if (type.getPropertyTypeId().equals(id)) {
					return type;
				}
			}
		}
		throw new PropertyTypeNotFoundException(String.valueOf(id));
	}

	/** The store's one set has one hierarchy. */
	public HierarchyType getHierarchyType(HierarchyTypeId id) {
		return new HierarchyType(id);
	}

	/**
	 * The paths of content types from the root type to the target type through child types (top
	 * down) or parent types (bottom up), of at most the given number of steps.
	 */
	public List<ContentTypeAssociationPath> getContentTypeAssociationPaths(HierarchyTypeId hierarchyTypeId, ContentTypeId rootId,
			ContentTypeId targetId, int relationType, boolean topDown, int level) {
		List<ContentTypeAssociationPath> paths = new ArrayList<ContentTypeAssociationPath>();
		List<ContentTypeId> path = new ArrayList<ContentTypeId>();
		path.add(rootId);
		addPaths(getContentType(rootId), targetId, topDown, level, path, paths);
		return paths;
	}

	private void addPaths(ContentType at, ContentTypeId targetId, boolean topDown, int level, List<ContentTypeId> path,
			List<ContentTypeAssociationPath> paths) {
		if (level <= 0) {
			return;
		}
		for (ContentType next : HostStore.get().types.values()) {
			boolean linked = topDown ? at.getChildTypes().contains(next) : next.getChildTypes().contains(at);
			if (linked && !path.contains(next.getContentTypeId())) {
				path.add(next.getContentTypeId());
				if (next.getContentTypeId().equals(targetId)) {
					paths.add(new ContentTypeAssociationPath(new ArrayList<ContentTypeId>(path)));
				} else {
					addPaths(next, targetId, topDown, level - 1, path, paths);
				}
				path.remove(path.size() - 1);
			}
		}
	}

	/** The file type named "extension (MIME type)", e.g. "txt (text/plain)". */
	public FileTypeSummary getFileType(String name) {
		int open = name.indexOf(" (");
		return new FileTypeSummary(name.substring(0, open), name.substring(open + 2, name.length() - 1));
	}

	/** The file types of an extension (".pdf"): the one of the MIME type Java knows for it, if any. */
	public ArrayList<FileTypeSummary> getFileTypesByFileExtension(String extension) {
		ArrayList<FileTypeSummary> types = new ArrayList<FileTypeSummary>();
		String mimeType = URLConnection.getFileNameMap().getContentTypeFor("file" + extension);
		if (mimeType != null) {
			types.add(new FileTypeSummary(extension.replaceFirst("^\\.", ""), mimeType));
		}
		return types;
	}

	/** The file type of the MIME type and extension. */
	public FileTypeSummary getFileTypeSummary(String mimeType, String extension) {
		return new FileTypeSummary(extension, mimeType);
	}
}
