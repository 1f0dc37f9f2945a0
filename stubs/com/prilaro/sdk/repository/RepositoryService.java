package com.prilaro.sdk.repository;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.ContentTypeSummary;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.search.QuerySortOrder;
import com.prilaro.sdk.security.ActorId;
import com.prilaro.sdk.trigger.TriggerEngine;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's repository service over the store. Its operations fire the configured
 * triggers: a check-in fires those of "update.object", an association those of
 * "associate.objects". Reads hand out copies of the stored objects.
 */
public class RepositoryService {

	private static final ResourceSet DEFAULT_SET = new ResourceSet();

	private final OpenpagesSession session;

	public RepositoryService(OpenpagesSession session) {
		this.session = session;
	}

	private static Resource master(ResourceId id) {
		Resource master = id == null ? null : HostStore.get().objects.get(id.getId());
		if (master == null) {
			throw new IllegalArgumentException("No object with id " + id);
		}
		return master;
	}

	public Resource getResource(ResourceId id) {
		return master(id).copy();
	}

	public Resource getResource(ResourceId id, ResourceOptions options) {
		return getResource(id);
	}

	public Resource getResource(String path) throws AccessDeniedException, ResourceNotFoundException {
		Long folder = HostStore.get().folders.get(path);
		return folder != null ? new Folder(folder, path) : getResource(getResourceId(path));
	}

	/** The object at this folder path. */
	public ResourceId getResourceId(String path) throws ResourceNotFoundException {
		for (Resource resource : HostStore.get().objects.values()) {
			if (resource.getFullPath().equals(path)) {
				return resource.getResourceId();
			}
		}
		throw new ResourceNotFoundException(path);
	}

	/** The folder or object with this id. */
	public ResourceView getLatestResourceView(ResourceId id) {
		for (Map.Entry<String, Long> folder : HostStore.get().folders.entrySet()) {
			if (folder.getValue() == id.getId()) {
				return new ResourceView(folder.getKey());
			}
		}
		return new ResourceView(master(id).getFullPath());
	}

	public ResourceSummary getResourceSummary(ResourceId id) {
		return getResource(id);
	}

	public ContentTypeSummary getContentType(ResourceId id) {
		return master(id).getContentType();
	}

	/** The store holds one association set. */
	public ResourceSet getSet(String name) {
		return DEFAULT_SET;
	}

	public ArrayList<ResourceSet> getSets() {
		ArrayList<ResourceSet> sets = new ArrayList<ResourceSet>();
		sets.add(DEFAULT_SET);
		return sets;
	}

	/** The store keeps one label, the current reporting period. */
	public Label getLabel(String name) {
		return new Label();
	}

	/** The store grants its signed-in users all rights. */
	public Acl getEffectiveResourceAcl(ActorId actorId, ResourceId id) throws AccessDeniedException {
		return new Acl();
	}

	/** A working copy of the object, to change and check in; a locked object is refused. */
	public Resource checkoutFile(ResourceId id) {
		if (master(id).isLocked()) {
			throw new ResourceLockedException(master(id).getName(false) + " is locked");
		}
		master(id).checkedOut = true;
		return getResource(id);
	}

	public Resource checkoutFile(Resource resource) {
		return checkoutFile(resource.getResourceId());
	}

	public void cancelFileCheckout(ResourceId id) {
		master(id).checkedOut = false;
	}

	/** Saves the working copy: triggers before the save may change or refuse it. */
	public void checkinFile(final Resource resource, InputStream content) {
		TriggerEngine.run(session, "update.object", "checkinFile", new Object[] { resource }, null, () -> {
			Resource saved = resource.copy();
			saved.checkedOut = false;
			saved.modifiedDate = new Timestamp(System.currentTimeMillis());
			saved.modifiedBy = session.getInfo().getUserName();
			HostStore.get().objects.put(resource.getResourceId().getId(), saved);
			return resource;
		});
	}

	/** Associates the children to the parent; a child without a primary parent gets this one. */
	public void addAssociationsToSet(SetId setId, final ResourceId parentId, final List<ResourceId> childIds) {
		TriggerEngine.run(session, "associate.objects", "addAssociationsToSet", new Object[] { setId, parentId, childIds },
				null, () -> {
					master(parentId);
					for (ResourceId childId : childIds) {
						master(childId).addParent(parentId);
					}
					return null;
				});
	}

	public ArrayList<ResourceLock> getLocks(ResourceId id) {
		return new ArrayList<ResourceLock>(master(id).locks);
	}

	/**
	 * Locks the object of the lock and its descendants of the given types (all types when none are
	 * given), through those types; the descendants hold it as inherited.
	 */
	public void lockTree(SetId setId, ResourceLock lock, List<ContentTypeId> types) {
		lock.lockId = HostStore.get().nextId();
		lockBelow(master(lock.getResourceId()), lock, types);
	}

	private void lockBelow(Resource at, ResourceLock lock, List<ContentTypeId> types) {
		at.locks.add(lock.on(at.getResourceId()));
		for (Resource child : next(at, true, false)) {
			if ((types == null || types.contains(child.getContentTypeId())) && !child.locks.contains(lock)) {
				lockBelow(child, lock, types);
			}
		}
	}

	/** Takes the lock off every object that holds it. */
	public void unlockTree(SetId setId, long lockId) {
		for (Resource resource : HostStore.get().objects.values()) {
			resource.locks.removeIf(lock -> lock.getLockId() == lockId);
		}
	}

	/** Takes the children off the parent; a child whose primary parent it was has no primary parent then. */
	public void removeAssociationsFromSet(SetId setId, final ResourceId parentId, final List<ResourceId> childIds) {
		TriggerEngine.run(session, "disassociate.objects", "removeAssociationsFromSet", new Object[] { setId, parentId, childIds },
				null, () -> {
					for (ResourceId childId : childIds) {
						master(childId).removeParent(parentId);
					}
					return null;
				});
	}

	/** Deletes the object; its children lose it as a parent. */
	public void deleteResource(final ResourceId id) {
		master(id);
		TriggerEngine.run(session, "delete.objects", "deleteResource", new Object[] { id }, null, () -> {
			HostStore.get().objects.remove(id.getId());
			for (Resource other : HostStore.get().objects.values()) {
				other.removeParent(id);
			}
			return null;
		});
	}

	/** The objects next to this one: its children, or its parents; primary associations only when asked. */
	private static List<Resource> next(Resource from, boolean topDown, boolean primaryOnly) {
		List<Resource> next = new ArrayList<Resource>();
		if (topDown) {
			for (Resource child : HostStore.get().objects.values()) {
				if (primaryOnly ? from.getResourceId().equals(child.getPrimaryParentId()) : child.getParentIds().contains(from.getResourceId())) {
					next.add(child);
				}
			}
		} else {
			for (ResourceId parent : from.getParentIds()) {
				if (!primaryOnly || parent.equals(from.getPrimaryParentId())) {
					next.add(master(parent));
				}
			}
		}
		return next;
	}

	/**
	 * Searches from the scope object down or up the associations, through objects of the types
	 * that the criteria name and the returned type, for as many levels as set; returns those of the return type that
	 * meet its criteria's conditions, sorted and cut to a page as set. Without a return type, a
	 * search with one criteria returns that criteria's type. A search from a folder covers the
	 * objects filed in it; one without a scope, all objects.
	 */
	@SuppressWarnings("rawtypes")
	public List findResources(HierFindResourceOptions options) {
		Set<ContentTypeId> types = new LinkedHashSet<ContentTypeId>();
		ContentTypeCriteria returned = null;
		ContentTypeId returnType = options.returnType == null && options.criteria.size() == 1
				? options.criteria.get(0).getContentTypeId() : options.returnType;
		for (ContentTypeCriteria criteria : options.criteria) {
			types.add(criteria.getContentTypeId());
			returned = criteria.getContentTypeId().equals(returnType) ? criteria : returned;
		}
		if (!types.isEmpty()) {
			types.add(returnType);
		}
		Set<Resource> reached = new LinkedHashSet<Resource>();
		for (Resource resource : options.scopeResourceId == null ? HostStore.get().objects.values() : List.<Resource>of()) {
			if (options.scopeFolderId == null || resource.getParentFolderId().equals(options.scopeFolderId)) {
				reached.add(resource);
			}
		}
		List<Resource> level = options.scopeResourceId == null ? List.of() : List.of(master(options.scopeResourceId));
		for (int depth = 0; depth < options.level && !level.isEmpty(); depth++) {
			List<Resource> nextLevel = new ArrayList<Resource>();
			for (Resource at : level) {
				for (Resource next : next(at, options.topDown, options.honorPrimaryAssociation)) {
					if ((types.isEmpty() || types.contains(next.getContentTypeId())) && reached.add(next)) {
						nextLevel.add(next);
					}
				}
			}
			level = nextLevel;
		}
		List<Resource> found = new ArrayList<Resource>();
		for (Resource resource : reached) {
			if (resource.getContentTypeId().equals(returnType) && (returned == null || returned.matches(resource))) {
				found.add(resource.copy());
			}
		}
		for (int i = options.sortOrders.size() - 1; i >= 0; i--) {
			found.sort(options.sortOrders.get(i));
		}
		return options.pagingOn && options.maxResults > 0 && found.size() > options.maxResults
				? new ArrayList<Resource>(found.subList(0, options.maxResults)) : found;
	}

	/**
	 * The object as a node with the nodes of its children (top down) or parents (bottom up), all
	 * levels through the listed types.
	 */
	public ResourceNode getNodes(SetId setId, ResourceId id, NodeListOptions options) {
		ResourceNode root = new ResourceNode(getResource(id), null);
		addNodes(root, master(id), options, new LinkedHashSet<ResourceId>());
		return root;
	}

	private void addNodes(ResourceNode node, Resource at, NodeListOptions options, Set<ResourceId> seen) {
		for (Resource next : next(at, !options.bottomUp, options.primaryOnly)) {
			if ((options.contentTypes.isEmpty() || options.contentTypes.contains(next.getContentTypeId())) && seen.add(next.getResourceId())) {
				Resource child = options.bottomUp ? at : next;
				Resource parent = options.bottomUp ? next : at;
				boolean primary = parent.getResourceId().equals(child.getPrimaryParentId());
				ResourceNode nextNode = new ResourceNode(next.copy(), primary ? at.getResourceId() : null);
				node.associations.add(nextNode);
				addNodes(nextNode, next, options, seen);
			}
		}
	}

	/** The folders of these paths: the store numbers a folder when it is first asked for. */
	public void createFolders(List<String> paths) {
		for (String path : paths) {
			HostStore.get().folderId(path);
		}
	}

	/**
	 * Stores a new object (from ResourceUtil.createFileResource) with the file content given; it
	 * fires the triggers of "create.object". A name that another object of the type has at the same
	 * place is refused.
	 */
	public ResourceSummary createResource(final Resource resource, InputStream content) throws ResourceExistsException, IOException {
		for (Resource other : HostStore.get().objects.values()) {
			if (other.getFullPath().equals(resource.getFullPath())) {
				throw new ResourceExistsException(resource.getFullPath());
			}
		}
		resource.content = content == null ? null : content.readAllBytes();
		return TriggerEngine.run(session, "create.object", "createResource", new Object[] { resource }, null, () -> {
			HostStore.get().objects.put(resource.getResourceId().getId(), resource.copy());
			return resource;
		});
	}

	/** Associates the child to each parent; a child that has one of them already is refused. */
	public void addAssociationsToSet(SetId setId, List<ResourceId> parentIds, ResourceId childId) throws NodeExistsException {
		for (ResourceId parentId : parentIds) {
			if (master(childId).getParentIds().contains(parentId)) {
				throw new NodeExistsException(master(childId).getName(false) + " is associated to " + master(parentId).getName(false) + " already");
			}
		}
		for (ResourceId parentId : parentIds) {
			addAssociationsToSet(setId, parentId, List.of(childId));
		}
	}

	/** Takes the child off each parent. */
	public void removeAssociationsFromSet(SetId setId, List<ResourceId> parentIds, ResourceId childId) {
		for (ResourceId parentId : parentIds) {
			removeAssociationsFromSet(setId, parentId, List.of(childId));
		}
	}

	/** Makes the new parent the object's primary parent; the one it had stays a parent. */
	public void moveAssociatedResource(SetId setId, ResourceId id, ResourceId newParentId, MoveOptions options) {
		Resource moved = master(id);
		ResourceId oldPrimary = moved.getPrimaryParentId();
		master(newParentId);
		if (oldPrimary != null) {
			moved.removeParent(oldPrimary);
		}
		moved.addParent(newParentId);
		if (oldPrimary != null) {
			moved.addParent(oldPrimary);
		}
	}

	/**
	 * Copies the object alone, under the name given, with the parent as its primary parent (which
	 * files it); a copy whose name is taken there is not made. The copy fires no triggers.
	 */
	public void copyAssociatedResource(SetId setId, ResourceId parentId, CopyResourceNode node) {
		Resource copy = master(node.resourceId).copyAs(new ResourceId(HostStore.get().nextId()), node.name);
		master(parentId);
		copy.addParent(parentId);
		for (Resource other : HostStore.get().objects.values()) {
			if (other.getFullPath().equals(copy.getFullPath())) {
				return;
			}
		}
		HostStore.get().objects.put(copy.getResourceId().getId(), copy);
	}
}
