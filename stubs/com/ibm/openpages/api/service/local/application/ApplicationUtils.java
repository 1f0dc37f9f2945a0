package com.ibm.openpages.api.service.local.application;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeSummary;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.ResourceSet;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's application helpers. */
public class ApplicationUtils {

	/** The types whose objects go when their parent is deleted: all but business entities. */
	public static List<ContentTypeSummary> getCascadeDeleteObjects(MetaDataService ms) {
		List<ContentTypeSummary> types = new ArrayList<ContentTypeSummary>();
		for (ContentType type : HostStore.get().types.values()) {
			if (!type.getName().equals(HostStore.ENTITY_TYPE)) {
				types.add(type);
			}
		}
		return types;
	}

	public static ResourceSet getDefaultResourceSet(RepositoryService rs) {
		return rs.getSet("SOX.ProjectDefault");
	}
}
