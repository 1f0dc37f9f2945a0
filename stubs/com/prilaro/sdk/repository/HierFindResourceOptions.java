package com.prilaro.sdk.repository;

import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.search.QuerySortOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's options of a search through the associations: where it starts, which
 * way and how many levels it goes, the types it passes (one criteria each, with the conditions
 * that the returned type's objects meet), the type it returns, the sort order and the page size.
 */
public class HierFindResourceOptions {

	ResourceId scopeResourceId;
	ResourceId scopeFolderId;
	boolean topDown = true;
	boolean honorPrimaryAssociation;
	int level = 1;
	ContentTypeId returnType;
	final List<ContentTypeCriteria> criteria = new ArrayList<ContentTypeCriteria>();
	List<QuerySortOrder> sortOrders = new ArrayList<QuerySortOrder>();
	int maxResults;
	boolean pagingOn;

	public void setScopeResourceId(ResourceId scopeResourceId) {
		this.scopeResourceId = scopeResourceId;
	}

	public void setIsTopDown(boolean topDown) {
		this.topDown = topDown;
	}

	public void setHonorPrimaryAssociation(boolean honorPrimaryAssociation) {
		this.honorPrimaryAssociation = honorPrimaryAssociation;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setReturnType(ContentTypeId returnType) {
		this.returnType = returnType;
	}

	public void addCriteria(ContentTypeCriteria contentTypeCriteria) {
		criteria.add(contentTypeCriteria);
	}

	public void addSortOrder(QuerySortOrder sortOrder) {
		sortOrders.add(sortOrder);
	}

	public void setSortOrders(List<QuerySortOrder> sortOrders) {
		this.sortOrders = sortOrders;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public void setPagingOn(boolean pagingOn) {
		this.pagingOn = pagingOn;
	}

	/** The store holds one set. */
	public void setSetId(SetId setId) {
	}

	/** Objects always come with their fields. */
	public void setIncludeCustomProperties(boolean include) {
	}

	/** The store keeps no versions apart from the object. */
	public void setIncludeVersion(boolean include) {
	}

	/** The store keeps no locks apart from the object. */
	public void setIncludeLocks(boolean include) {
	}

	/** The store grants its signed-in users all rights, so no check applies. */
	public void setCheckAclFor(int rights) {
	}

	/** Large text comes as any text. */
	public void setIsMaterializeLargeText(boolean materialize) {
	}

	/** A search from a folder: the objects filed directly in it (with level 0 and no sub-folders). */
	public void setScopeFolderId(ResourceId scopeFolderId) {
		this.scopeFolderId = scopeFolderId;
	}

	/** The store's folder searches cover the folder itself only. */
	public void setIncludeSubFolders(boolean include) {
	}

	/** The store keeps one label, the current one. */
	public void setLabelId(LabelId labelId) {
	}
}
