package com.prilaro.sdk.search;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.repository.Resource;

import java.util.Comparator;

/**
 * Stand-in for the host's sort order of a search: a field, ascending (1) or descending (2). The
 * system field Location sorts as a folder path: by the folders, then by the name, so that an entity
 * (in a folder of its own name) comes after the entities above it.
 */
public class QuerySortOrder implements Comparator<Resource> {

	private final PropertyTypeId propertyTypeId;
	private final int direction;

	public QuerySortOrder(ContentTypeId contentTypeId, PropertyTypeId propertyTypeId, int direction) {
		this.propertyTypeId = propertyTypeId;
		this.direction = direction;
	}

	/** Empty values sort last. */
	@Override
	public int compare(Resource one, Resource other) {
		Object a = one.getFieldValue(propertyTypeId);
		Object b = other.getFieldValue(propertyTypeId);
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? 1 : -1;
		}
		if ("Location".equals(HostStore.get().systemFieldName(propertyTypeId))) {
			// the last separator below any character: the folders first, then the name
			a = ((String) a).replaceFirst("/([^/]*)$", "\0$1");
			b = ((String) b).replaceFirst("/([^/]*)$", "\0$1");
		}
		int order = SimpleCondition.compare(a, b);
		return direction == 2 ? -order : order;
	}
}
