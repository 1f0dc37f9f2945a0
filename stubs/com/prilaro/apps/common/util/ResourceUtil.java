package com.prilaro.apps.common.util;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.FileTypeId;
import com.prilaro.sdk.metadata.MetadataCache;
import com.prilaro.sdk.repository.Bundle;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's helper that makes a new file object, for RepositoryService.createResource
 * to store: it gets its id, type, name, description, folder and the values of the bundles' fields
 * that its type has. The file type and size are not kept.
 */
public class ResourceUtil {

	public static Resource createFileResource(String name, String description, ResourceId folderId, ContentTypeId typeId,
			FileTypeId fileTypeId, boolean versionable, List<Bundle> bundles, long size) {
		Resource resource = new Resource(new ResourceId(HostStore.get().nextId()), MetadataCache.getContentType(typeId), name);
		resource.setDescription(description);
		for (Map.Entry<String, Long> folder : HostStore.get().folders.entrySet()) {
			if (folder.getValue() == folderId.getId()) {
				resource.setFolderPath(folder.getKey());
			}
		}
		for (Bundle bundle : bundles) {
			for (Property property : bundle.getProperties()) {
				Property value = resource.getProperty(property.getPropertyType());
				if (value != null) {
					value.setValue(property.getValue());
				}
				if (value instanceof CurrencyProperty && property instanceof CurrencyProperty) {
					((CurrencyProperty) value).getLocalCodeProperty().setValue(((CurrencyProperty) property).getLocalCodeProperty().getValue());
					((CurrencyProperty) value).getExchangeRateProperty().setValue(((CurrencyProperty) property).getExchangeRateProperty().getValue());
				}
			}
		}
		return resource;
	}
}
