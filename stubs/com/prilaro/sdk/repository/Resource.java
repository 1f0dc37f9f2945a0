package com.prilaro.sdk.repository;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.BundleTypeId;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.FileTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.metadata.PropertyTypeId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the host's object with its field values and parents. The store keeps a master copy
 * of each object; the repository hands out copies that remember the values they started from, so
 * an operation knows which fields it changed, and a check-in writes a copy back as the master.
 */
public class Resource extends ResourceSummary {

	private final Map<PropertyType, Property> properties = new LinkedHashMap<PropertyType, Property>();
	private ResourceId primaryParent;
	private final List<ResourceId> parents = new ArrayList<ResourceId>();
	private Resource original;
	boolean checkedOut;
	byte[] content = new byte[0];
	int version = 1;
	final List<ResourceLock> locks = new ArrayList<ResourceLock>();
	private String folder;

	public Resource(ResourceId resourceId, ContentType contentType, String name) {
		super(resourceId, contentType, name);
		for (PropertyType type : contentType.getPropertyTypes()) {
			properties.put(type, type.getDataType() == 5 ? new CurrencyProperty(type) : new Property(null, type));
		}
	}

	/** A new object or file of the type, named and described, before the repository creates it. */
	public Resource(String name, String description, ResourceTypeId resourceType, SubResourceTypeId subResourceType,
			ResourceId folderId, boolean isFile, Object owner, FileTypeId fileType, ContentTypeId contentTypeId, Object locale,
			VisibilityTypeId visibility, boolean isCurrent) {
		this(null, new MetaDataService().getContentType(contentTypeId), name);
		setDescription(description);
	}

	/** Takes the field values of the version's bundles. */
	public void setVersions(List<Version> versions) {
		for (Bundle bundle : versions.get(versions.size() - 1).getBundles()) {
			for (Property property : bundle.getProperties()) {
				if (properties.containsKey(property.getPropertyType())) {
					properties.put(property.getPropertyType(), property.copy());
				}
			}
		}
	}

	/** This object under another id, as the repository creates it. */
	final Resource copyAs(ResourceId id) {
		Resource copy = new Resource(id, getContentType(), getName());
		copy.setDescription(getDescription());
		for (Map.Entry<PropertyType, Property> entry : properties.entrySet()) {
			copy.properties.put(entry.getKey(), entry.getValue().copy());
		}
		copy.primaryParent = primaryParent;
		copy.parents.addAll(parents);
		copy.content = content;
		copy.folder = folder;
		return copy;
	}

	/** Whether the content differs from what the copy started from. */
	public boolean isContentModified() {
		return original != null && original.version != version;
	}

	/** This object's value of a field of its type, or null. */
	public Property getProperty(PropertyType type) {
		return properties.get(type);
	}

	public Property getProperty(BundleTypeId bundleId, PropertyTypeId id) {
		for (PropertyType type : properties.keySet()) {
			if (type.getBundleType().getBundleTypeId().equals(bundleId) && type.getPropertyTypeId().equals(id)) {
				return properties.get(type);
			}
		}
		return null;
	}

	public Property getProperty(String bundleName, String name) {
		return getProperty(getContentType().findPropertyType(bundleName + "." + name));
	}

	/** The object this copy started from; null for a new object. */
	public Resource getOriginal() {
		return original;
	}

	/**
	 * The value of a field, the system fields Name, Description, Location (the object's full path)
	 * and Creation Date included.
	 */
	public Object getFieldValue(PropertyTypeId id) {
		for (Map.Entry<PropertyType, Property> entry : properties.entrySet()) {
			if (entry.getKey().getPropertyTypeId().equals(id)) {
				return entry.getValue().getValue();
			}
		}
		String name = HostStore.get().systemFieldName(id);
		if ("Name".equals(name)) {
			return getName();
		} else if ("Description".equals(name)) {
			return getDescription();
		} else if ("Location".equals(name)) {
			return getFullPath();
		} else if ("Creation Date".equals(name)) {
			return getCreationDate();
		}
		return null;
	}

	/** The fields, one bundle each, as the host's latest version shows them. */
	public Version getLatestVersion() {
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (BundleType bundleType : HostStore.get().bundles.values()) {
			List<Property> values = new ArrayList<Property>();
			for (Map.Entry<PropertyType, Property> entry : properties.entrySet()) {
				if (entry.getKey().getBundleType() == bundleType) {
					values.add(entry.getValue());
				}
			}
			if (!values.isEmpty()) {
				bundles.add(new Bundle(values, bundleType));
			}
		}
		Version latest = new Version("", content.length, bundles);
		latest.versionId = new VersionId(version);
		latest.owner = this;
		return latest;
	}

	public boolean getIsLocked() {
		return isLocked();
	}

	public boolean isLocked() {
		return !locks.isEmpty();
	}

	public boolean getCheckedOut() {
		return checkedOut;
	}

	public ResourceId getPrimaryParentId() {
		return primaryParent;
	}

	/** All parents, the primary one included. */
	public List<ResourceId> getParentIds() {
		return parents;
	}

	/** Adds a parent; the first parent an object gets becomes its primary parent. */
	public void addParent(ResourceId parent) {
		if (!parents.contains(parent)) {
			parents.add(parent);
		}
		if (primaryParent == null) {
			primaryParent = parent;
		}
	}

	public void removeParent(ResourceId parent) {
		parents.remove(parent);
		if (parent.equals(primaryParent)) {
			primaryParent = null;
		}
	}

	/** The fields whose values differ from those the copy started from (all set fields of a new object). */
	public List<PropertyType> getModifiedTypes() {
		List<PropertyType> modified = new ArrayList<PropertyType>();
		for (Map.Entry<PropertyType, Property> entry : properties.entrySet()) {
			List<Object> state = entry.getValue().state();
			if (original == null ? state.stream().anyMatch(Objects::nonNull)
					: !state.equals(original.properties.get(entry.getKey()).state())) {
				modified.add(entry.getKey());
			}
		}
		return modified;
	}

	/** A copy that remembers this object's values as the ones it started from. */
	public Resource copy() {
		Resource copy = copyAs(getResourceId());
		copy.creationDate = creationDate;
		copy.modifiedDate = modifiedDate;
		copy.creator = creator;
		copy.modifiedBy = modifiedBy;
		copy.checkedOut = checkedOut;
		copy.locks.addAll(locks);
		copy.version = version;
		copy.folder = folder;
		copy.original = this;
		return copy;
	}

	/** The values of the bundle of this name, as the latest version shows them, or null. */
	public Bundle getBundle(String bundleName) {
		for (Bundle bundle : getLatestVersion().getBundles()) {
			if (bundle.getBundleType().getName().equals(bundleName)) {
				return bundle;
			}
		}
		return null;
	}

	/** A new object of the same type, description and field values, with its own id and name and no parents. */
	Resource copyAs(ResourceId id, String name) {
		Resource copy = new Resource(id, getContentType(), name);
		copy.setDescription(getDescription());
		for (Map.Entry<PropertyType, Property> entry : properties.entrySet()) {
			copy.properties.put(entry.getKey(), entry.getValue().copy());
		}
		return copy;
	}

	/** Files the object in this folder, as a file object created in a folder is (not by its parents). */
	public void setFolderPath(String folder) {
		this.folder = folder;
	}

	@Override
	public String getFullPath() {
		return folder == null ? super.getFullPath() : folder + "/" + getName();
	}
}
