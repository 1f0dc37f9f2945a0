package com.prilaro.sdk.search;

import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.repository.Resource;

import java.util.Comparator;

/** Stand-in for the host's sort order of a search: a field, ascending (1) or descending (2). */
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
		int order = SimpleCondition.compare(a, b);
		return direction == 2 ? -order : order;
	}
}
