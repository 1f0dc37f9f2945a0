package com.prilaro.sdk.repository;

import java.util.ArrayList;

/**
 * Stand-in for the host's node of a listing: an object and the nodes listed from it. A node's
 * primary parent is the node it hangs from when the association between them is the primary one.
 */
public class ResourceNode {

	private final Resource resource;
	private final ResourceId primaryParent;
	final ArrayList<ResourceNode> associations = new ArrayList<ResourceNode>();

	ResourceNode(Resource resource, ResourceId primaryParent) {
		this.resource = resource;
		this.primaryParent = primaryParent;
	}

	public Resource getResource() {
		return resource;
	}

	public ResourceId getResourceId() {
		return resource.getResourceId();
	}

	public ArrayList<ResourceNode> getAssociations() {
		return associations;
	}

	public ResourceId getPrimaryParent() {
		return primaryParent;
	}

	/** In a bottom-up listing, the primary one of the parents listed; null when none is. */
	public ResourceId getPrimaryParent(boolean fromNode) {
		for (ResourceNode parent : associations) {
			if (parent.getResourceId().equals(resource.getPrimaryParentId())) {
				return parent.getResourceId();
			}
		}
		return null;
	}
}
