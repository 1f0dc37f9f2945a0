package com.prilaro.sdk.metadata;

import com.prilaro.sdk.HostStore;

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

	public BundleTypeId getBundleTypeId(String name) throws BundleTypeNotFoundException {
		BundleType bundle = HostStore.get().bundles.get(name);
		if (bundle == null) {
			throw new BundleTypeNotFoundException(name);
		}
		return bundle.getBundleTypeId();
	}

	public PropertyTypeId getPropertyTypeId(BundleTypeId bundleId, String name) throws PropertyTypeNotFoundException {
		for (BundleType bundle : HostStore.get().bundles.values()) {
			for (PropertyType type : bundle.getPropertyTypes()) {
				if (bundle.getBundleTypeId().equals(bundleId) && type.getName().equals(name)) {
					return type.getPropertyTypeId();
				}
			}
		}
		throw new PropertyTypeNotFoundException(name);
	}
}
