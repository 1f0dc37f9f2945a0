package com.ibm.openpages.api.resource;

import com.ibm.openpages.api.metadata.ITypeDefinition;
import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.metadata.TypeDefinition;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the host's object of the newer API: a thin view of a copy of a stored object (the
 * copy an operation works on, or one read from the store), with the associations its filter lets
 * through read from the store when asked for.
 */
public class GRCObject implements IGRCObject {

	private final Resource resource;
	private final GRCObjectFilter filter;

	public GRCObject(Resource resource, GRCObjectFilter filter) {
		this.resource = resource;
		this.filter = filter;
	}

	/** The copy this view shows. */
	public Resource resource() {
		return resource;
	}

	@Override
	public Id getId() {
		return new Id(resource.getResourceId().getId());
	}

	@Override
	public String getName() {
		return resource.getName(false);
	}

	@Override
	public boolean isFolder() {
		return false;
	}

	@Override
	public IField getField(String name) {
		PropertyType type = resource.getContentType().findPropertyType(name);
		return type == null ? null : Fields.of(resource.getProperty(type));
	}

	@Override
	public IField getField(Id fieldId) {
		for (PropertyType type : resource.getContentType().getPropertyTypes()) {
			if (type.getPropertyTypeId().getId() == fieldId.longValue()) {
				return Fields.of(resource.getProperty(type));
			}
		}
		return null;
	}

	@Override
	public ITypeDefinition getType() {
		return new TypeDefinition(resource.getContentType());
	}

	@Override
	public Id getPrimaryParent() {
		ResourceId parent = resource.getPrimaryParentId();
		return parent == null ? null : new Id(parent.getId());
	}

	/** The folder: the object's path without its name. */
	@Override
	public IFolder getParentFolder() {
		return new Folder(folderOf(resource));
	}

	@Override
	public String getPath() {
		return resource.getFullPath();
	}

	@Override
	public Date getCreationDate() {
		return resource.getCreationDate();
	}

	@Override
	public boolean isLocked() {
		return HostStore.get().objects.get(resource.getResourceId().getId()).isLocked();
	}

	/**
	 * Parents here, and children below, are looked up in the store at each call. The host instead
	 * returns the associations fetched with the object under its filter, so here associations made
	 * after the read also show up.
	 */
	@Override
	public List<IAssociationNode> getParents() {
		List<IAssociationNode> parents = new ArrayList<IAssociationNode>();
		for (ResourceId id : resource.getParentIds()) {
			Resource parent = HostStore.get().objects.get(id.getId());
			if (filter.getAssociationFilter().lets(IncludeAssociations.PARENT, parent.getContentType())) {
				parents.add(new Node(parent));
			}
		}
		return parents;
	}

	@Override
	public List<IAssociationNode> getChildren() {
		List<IAssociationNode> children = new ArrayList<IAssociationNode>();
		for (Resource child : HostStore.get().objects.values()) {
			if (child.getParentIds().contains(resource.getResourceId())
					&& filter.getAssociationFilter().lets(IncludeAssociations.CHILD, child.getContentType())) {
				children.add(new Node(child));
			}
		}
		return children;
	}

	@Override
	public String toString() {
		return resource.getContentType().getName() + " " + getName() + " (" + getId() + ")";
	}

	private static String folderOf(Resource resource) {
		String path = HostStore.get().fullPath(resource);
		return path.substring(0, path.lastIndexOf('/'));
	}

	/** An associated object. */
	private static class Node implements IAssociationNode {

		private final Resource resource;

		Node(Resource resource) {
			this.resource = resource;
		}

		@Override
		public Id getId() {
			return new Id(resource.getResourceId().getId());
		}

		@Override
		public ITypeDefinition getType() {
			return new TypeDefinition(resource.getContentType());
		}

		@Override
		public String toString() {
			return resource.getName(false);
		}
	}

	/** A folder, by its path: its containees are the stored objects filed there. */
	private static class Folder implements IFolder {

		private final String path;

		Folder(String path) {
			this.path = path;
		}

		@Override
		public String getName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		@Override
		public List<IResource> getContainees() {
			List<IResource> containees = new ArrayList<IResource>();
			for (Resource object : HostStore.get().objects.values()) {
				if (folderOf(object).equals(path)) {
					containees.add(new GRCObject(object.copy(), new GRCObjectFilter()));
				}
			}
			return containees;
		}

		@Override
		public String toString() {
			return path;
		}
	}
}
