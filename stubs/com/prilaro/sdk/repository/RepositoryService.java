package com.prilaro.sdk.repository;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.ContentTypeSummary;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.search.QuerySortOrder;
import com.prilaro.sdk.security.ActorId;
import com.prilaro.sdk.trigger.TriggerEngine;
import com.prilaro.sdk.trigger.object.TriggerConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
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

	private static byte[] bytes(InputStream content) {
		try {
			return content == null ? new byte[0] : content.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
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

	/** The object, or folder, at this path; a folder holds objects or was created. */
	public ResourceId getResourceId(String path) throws ResourceNotFoundException {
		for (Resource resource : HostStore.get().objects.values()) {
			if (resource.getFullPath().equals(path)) {
				return resource.getResourceId();
			}
			if (resource.getFullPath().startsWith(path + "/")) {
				HostStore.get().folderId(path);
			}
		}
		if (HostStore.get().folders.containsKey(path)) {
			return new ResourceId(HostStore.get().folderId(path));
		}
		throw new ResourceNotFoundException(path);
	}

	public void createFolders(List<String> paths) throws AccessDeniedException {
		for (String path : paths) {
			HostStore.get().folderId(path);
		}
	}

	/**
	 * Creates the object, or file with the content, under a new id; fires the triggers of
	 * "create.object", with the primary parent in the trigger context. A name another object of
	 * the type has at the same place is refused.
	 */
	public ResourceSummary createResource(Resource resource, InputStream content)
			throws AccessDeniedException, ResourceExistsException {
		final Resource created = resource.copyAs(new ResourceId(HostStore.get().nextId()));
		created.content = bytes(content);
		for (Resource other : HostStore.get().objects.values()) {
			if (other.getFullPath().equals(created.getFullPath())) {
				throw new ResourceExistsException(created.getFullPath());
			}
		}
		created.creator = session.getInfo().getUserName();
		return TriggerEngine.run(session, "create.object", "createResource", new Object[] { created }, primaryParent(created.getPrimaryParentId()), () -> {
			HostStore.get().objects.put(created.getResourceId().getId(), created.copy());
			return created;
		});
	}

	/** The trigger context of a creation: a copy of the primary parent, if there is one. */
	private static Map<String, Object> primaryParent(ResourceId parentId) {
		return Collections.singletonMap(TriggerConstants.ResourceTriggerConstants.CONTEXT_ATTR_PRIMARY_PARENT,
				parentId == null ? null : HostStore.get().objects.get(parentId.getId()).copy());
	}

	public FileLocation getFileLocation(ResourceId id, VersionId versionId) {
		return new FileLocation(master(id).content);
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

	/** Checks the object out, refusing one that is locked or checked out already. */
	public void checkoutFileOnly(ResourceId id) throws AccessDeniedException, CheckOutException {
		if (master(id).checkedOut) {
			throw new CheckOutException(master(id).getName(false) + " is checked out");
		}
		checkoutFile(id);
	}

	public Resource getCheckedoutResource(ResourceId id, ResourceCheckoutOptions options) {
		return getResource(id);
	}

	/** Saves the working copy and keeps it checked out. */
	public void updateResource(final Resource resource, InputStream content) throws AccessDeniedException {
		TriggerEngine.run(session, "update.object", "updateResource", new Object[] { resource }, null, () -> {
			HostStore.get().objects.put(resource.getResourceId().getId(), resource.copy());
			return resource;
		});
	}

	/** Checks in the object as it is stored; one that is not checked out is refused. */
	public void checkinFile(ResourceId id) throws CheckOutException {
		if (!master(id).checkedOut) {
			throw new CheckOutException(master(id).getName(false) + " is not checked out");
		}
		master(id).checkedOut = false;
	}

	public Resource checkoutFile(Resource resource) {
		return checkoutFile(resource.getResourceId());
	}

	public void cancelFileCheckout(ResourceId id) {
		master(id).checkedOut = false;
	}

	/**
	 * Saves the working copy, with the content as a new version of a file when there is any;
	 * triggers before the save may change or refuse it.
	 */
	public void checkinFile(final Resource resource, InputStream content) throws AccessDeniedException, CheckOutException {
		byte[] bytes = bytes(content);
		if (bytes.length > 0) {
			resource.content = bytes;
			resource.version++;
		}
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
	public void deleteResource(final ResourceId id) throws AccessDeniedException, CheckOutException {
		master(id);
		TriggerEngine.run(session, "delete.objects", "deleteResource", new Object[] { id }, null, () -> {
			HostStore.get().objects.remove(id.getId());
			for (Resource other : HostStore.get().objects.values()) {
				other.removeParent(id);
			}
			return null;
		});
	}

	/** Associates the child to each parent, the first parent a child gets being its primary one; a child that has one of them already is refused. */
	public void addAssociationsToSet(SetId setId, List<ResourceId> parentIds, ResourceId childId) throws NodeExistsException {
		for (ResourceId parentId : parentIds) {
			if (master(childId).getParentIds().contains(parentId)) {
				throw new NodeExistsException(master(childId).getName(false) + " is associated to " + master(parentId).getName(false) + " already");
			}
		}
		for (ResourceId parentId : parentIds) {
			addAssociationsToSet(setId, parentId, new ArrayList<ResourceId>(List.of(childId)));
		}
	}

	public ResourceSummary getResourceSummary(String path) throws ResourceNotFoundException {
		return getResourceSummary(getResourceId(path));
	}

	/**
	 * Copies the object under the target parent with the given name, with its descendants of the
	 * content types the options include beside its own; fires the triggers of "create.object" for
	 * each copy. An object of the name at the place is overwritten when the options say so (it keeps
	 * its id, parents, children and locks), else the copy is refused.
	 */
	public void copyAssociatedResource(SetId setId, ResourceId sourceId, ResourceId targetParentId, String name, CopyOptions options)
			throws ResourceExistsException {
		Resource placed = master(sourceId).copyAs(new ResourceId(HostStore.get().nextId()));
		placed.rename(name);
		for (ResourceId parent : new ArrayList<ResourceId>(placed.getParentIds())) {
			placed.removeParent(parent);
		}
		placed.addParent(targetParentId);
		Resource taken = null;
		for (Resource other : HostStore.get().objects.values()) {
			taken = other.getFullPath().equals(placed.getFullPath()) ? other : taken;
		}
		if (taken != null && options.conflictResolution != 1) {
			throw new ResourceExistsException(placed.getFullPath());
		}
		final Resource copy = taken == null ? placed : master(sourceId).copyAs(taken.getResourceId());
		if (taken != null) {
			copy.rename(name);
			for (ResourceId parent : new ArrayList<ResourceId>(copy.getParentIds())) {
				copy.removeParent(parent);
			}
			copy.addParent(taken.getPrimaryParentId());
			taken.getParentIds().forEach(copy::addParent);
			copy.locks.addAll(taken.locks);
		}
		copy.creator = session.getInfo().getUserName();
		TriggerEngine.run(session, "create.object", "copyAssociatedResource", new Object[] { copy }, primaryParent(targetParentId), () -> {
			HostStore.get().objects.put(copy.getResourceId().getId(), copy.copy());
			return copy;
		});
		for (Resource child : next(master(sourceId), true, true)) {
			if (options.contentTypes.contains(child.getContentTypeId()) && !child.getContentTypeId().equals(copy.getContentTypeId())) {
				copyAssociatedResource(setId, child.getResourceId(), copy.getResourceId(), child.getName(), options);
			}
		}
	}

	/** Deletes the object and, through its primary children, those of the given types. */
	public void deleteAssociatedResource(SetId setId, ResourceId id, ArrayList<ContentTypeId> types)
			throws AccessDeniedException, CheckOutException {
		for (Resource child : next(master(id), true, true)) {
			if (types.contains(child.getContentTypeId())) {
				deleteAssociatedResource(setId, child.getResourceId(), types);
			}
		}
		deleteResource(id);
	}

	/** The object as a node with the nodes of its children or parents, to the given depth. */
	public ResourceNode getNodes(SetId setId, ResourceId id, int depth, NodeListOptions options) {
		ResourceNode root = new ResourceNode(getResource(id), null);
		addNodes(root, master(id), options, new LinkedHashSet<ResourceId>(), depth);
		return root;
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
		return getNodes(setId, id, Integer.MAX_VALUE, options);
	}

	private void addNodes(ResourceNode node, Resource at, NodeListOptions options, Set<ResourceId> seen, int depth) {
		if (depth <= 0) {
			return;
		}
		for (Resource next : next(at, !options.bottomUp, options.primaryOnly)) {
			if ((options.contentTypes.isEmpty() || options.contentTypes.contains(next.getContentTypeId())) && seen.add(next.getResourceId())) {
				Resource child = options.bottomUp ? at : next;
				Resource parent = options.bottomUp ? next : at;
				boolean primary = parent.getResourceId().equals(child.getPrimaryParentId());
				ResourceNode nextNode = new ResourceNode(next.copy(), primary ? at.getResourceId() : null);
				node.associations.add(nextNode);
				addNodes(nextNode, next, options, seen, depth - 1);
			}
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
