package com.prilaro.ext.solutions.triggers;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceSummary;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Updates exactly one associated resource, called the parent here, and the triggering resource,
 * called the child, in a configurable order, each in its own checkout and checkin cycle.
 */
public abstract class AbstractUpdateAssociatedResourceTriggerAction extends AbstractAssociatedResourceTriggerAction {

	private static final String ATTR_UPDATE_PARENT = "update.parent";

	private static final String ATTR_UPDATE_CHILD = "update.child";

	private static final String ATTR_FIRST_UPDATE_CHILD = "first.update.child";


	public AbstractUpdateAssociatedResourceTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
	}

	/**
	 * Triggers are disabled before the size checks, so they stay off even when nothing is updated.
	 */
	@Override
	protected void processAssociatedResources(List<ResourceSummary> parents, Resource rootResource) throws Exception {
		// Disable any trigger attempting to execute against the resource and its associations.
		getContext().setDisableAllTriggers(true);
		// Do nothing if there is no resource to work on
		if (parents.size() == 0) {
			return;
		}
		// Do nothing if there are multiple instances to work on
		if (parents.size() > 1) {
			// An ambiguous match with more than one parent is skipped silently rather than picking
			// one.
			return;
		}
		// Extract the parent
		Resource parent = this.getResource(parents.get(0).getResourceId());
		// Decide whether to update the parent first, or the child
		boolean firstUpdateChild = true;
		// Each of the three flags defaults to true when absent; when present, anything other than
		// "true", ignoring case, means false.
		Object attrFirstUpdateChild = getActionAttribute(ATTR_FIRST_UPDATE_CHILD);
		if (attrFirstUpdateChild != null) {
			// A non-String attribute value would throw ClassCastException here.
			firstUpdateChild = ((String) attrFirstUpdateChild).equalsIgnoreCase("true") ? true : false;
		}
		// Check if we should update the parent
		boolean updateParent = true;
		Object attrUpdateParent = getActionAttribute(ATTR_UPDATE_PARENT);
		if (attrUpdateParent != null) {
			updateParent = ((String) attrUpdateParent).equalsIgnoreCase("true") ? true : false;
		}
		// Check if we should update the child
		boolean updateChild = true;
		Object attrUpdateChild = getActionAttribute(ATTR_UPDATE_CHILD);
		if (attrUpdateChild != null) {
			updateChild = ((String) attrUpdateChild).equalsIgnoreCase("true") ? true : false;
		}

		Resource updatedChild = null;
		Resource updatedParent = null;

		if (firstUpdateChild) {
			// Update the child object
			if (updateChild) {
				// The second update is passed the resource returned by the first, so it sees the
				// values just written.
				updatedChild = checkInUpdatedChild(rootResource, parent);
			}
			// Update the parent object, using the updated child if there is one
			if (updateParent) {
				// checkInUpdatedChild returns null only when the checkout itself failed; the
				// original resource is then used instead.
				checkInUpdatedParent(parent, (updatedChild == null ? rootResource : updatedChild));
			}
		} else {
			// Update the parent object
			if (updateParent) {
				updatedParent = checkInUpdatedParent(parent, rootResource);
			}
			// Update the child object, using the updated parent if there is one
			if (updateChild) {
				// The same fallback applies in the reverse order.
				checkInUpdatedChild(rootResource, (updatedParent == null ? parent : updatedParent));
			}
		}

	}


	/**
	 * Checks out the parent resource, updates it, and checks it back in
	 * 
	 * @param parent
	 *            The parent resource, that needs updating
	 * @param child
	 *            The child resource used to update the parent.
	 * @return the updated parent resource
	 * @throws Exception
	 */
	private Resource checkInUpdatedParent(Resource parent, Resource child) throws Exception {
		// The checkin uses an empty stream, so only properties change and the file content is left
		// empty.
		OpenpagesSession opSession = getOpenpagesSession();
		RepositoryService rs = opSession.getRepositoryService();
		Resource checkedOutParent = null;

		// Any failure is rethrown as a trigger error; the finally block still releases the
		// checkout.
		try {
			// Check out the parent
			checkedOutParent = rs.checkoutFile(parent.getResourceId());

			// Update the parent, using the child
			if (updateParent(checkedOutParent, child)) {
				// Check the parent back in
				rs.checkinFile(checkedOutParent, new ByteArrayInputStream(new byte[0]));
			}

		} catch (Throwable t) {
			// catch any errors and pass up to openpages as a Trigger Exception
			throwException("com.prilaro.trigger.unknown.error", new ArrayList<Object>(), t, opSession);
		} finally {
			// Finally cancel the checkout if it is still checked out
			if (checkedOutParent != null && rs.getResource(checkedOutParent.getResourceId()).getCheckedOut()) {
				// The checkout state is re-read from the repository, because a successful checkin
				// already released it. This covers both a failure and updateParent returning
				// false.
				rs.cancelFileCheckout(checkedOutParent.getResourceId());
			}
		}
		// Return the updated parent
		return checkedOutParent;
	}


	/**
	 * Checks out the child resource, updates it, and checks it back in
	 * 
	 * @param child
	 *            The child resource, that needs updating
	 * @param parent
	 *            The parent resource used to update the child.
	 * @return the updated child resource
	 * @throws Exception
	 */
	private Resource checkInUpdatedChild(Resource child, Resource parent) throws Exception {
		OpenpagesSession opSession = getOpenpagesSession();
		RepositoryService rs = opSession.getRepositoryService();
		Resource checkedOutChild = null;

		try {
			// Check out the child
			checkedOutChild = rs.checkoutFile(child.getResourceId());

			// Update the child, using the parent
			if (updateChild(checkedOutChild, parent)) {
				// Check the child back in
				rs.checkinFile(checkedOutChild, new ByteArrayInputStream(new byte[0]));
			}

		} catch (Throwable t) {
			// catch any errors and pass up to openpages as a Trigger Exception
			throwException("com.prilaro.trigger.unknown.error", new ArrayList<Object>(), t, opSession);
		} finally {
			// Finally cancel the checkout if it is still checked out
			if (checkedOutChild != null && rs.getResource(checkedOutChild.getResourceId()).getCheckedOut()) {
				// Same release rule as the parent: only a resource still checked out is cancelled.
				rs.cancelFileCheckout(checkedOutChild.getResourceId());
			}
		}
		// Return the updated child
		return checkedOutChild;
	}


	/**
	 * Updates the parent based on the child
	 * 
	 * @param parent
	 *            the parent, that should be updated
	 * @param child
	 *            the child, that may contain information, that need to be transferred to the parent
	 * @return true, if the parent actually needs to be updated.
	 * @throws Exception
	 */
	protected abstract boolean updateParent(Resource parent, Resource child) throws Exception;


	/**
	 * Updates the child based on the parent
	 * 
	 * @param child
	 *            the child, that should be updated
	 * @param parent
	 *            the parent, that may contain information, that needs to be transferred to the child, if relevant.
	 * @return true, if the child actually needs to be updated.
	 * @throws Exception
	 */
	protected abstract boolean updateChild(Resource child, Resource parent) throws Exception;

}
