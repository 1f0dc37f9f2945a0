package com.ibm.openpages.api.workflow.actions;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.service.IServiceFactory;
import com.ibm.openpages.api.service.ServiceFactory;
import com.ibm.openpages.api.workflow.IWFProcess;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.security.Actor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's workflow engine running a custom action of a step: it constructs the
 * action with the operation context (the object, the signed-in user's services) and the step's
 * custom properties, then calls process(). The action runs outside a started process.
 */
public class WorkflowEngine {

	public static void run(OpenpagesSession session, String actionClass, long objectId, Map<String, String> properties)
			throws Exception {
		List<IWFCustomProperty> custom = new ArrayList<IWFCustomProperty>();
		for (final Map.Entry<String, String> property : properties.entrySet()) {
			custom.add(new IWFCustomProperty() {
				@Override
				public String getName() {
					return property.getKey();
				}

				@Override
				public String getValue() {
					return property.getValue();
				}
			});
		}
		AbstractCustomAction action;
		try {
			action = (AbstractCustomAction) Class.forName(actionClass).getConstructor(IWFOperationContext.class, List.class)
					.newInstance(new OperationContext(session, new Id(objectId)), custom);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		action.process();
	}

	private static class OperationContext implements IWFOperationContext {

		private final OpenpagesSession session;
		private final Id objectId;
		private IGRCObject resource;

		OperationContext(OpenpagesSession session, Id objectId) {
			this.session = session;
			this.objectId = objectId;
		}

		@Override
		public IGRCObject getResource() {
			if (resource == null) {
				resource = getServiceFactory().createResourceService().getGRCObject(objectId);
			}
			return resource;
		}

		@Override
		public IServiceFactory getServiceFactory() {
			return ServiceFactory.getServiceFactory(new Context(session));
		}

		@Override
		public void flushResourceCache() {
			resource = null;
		}

		@Override
		public void clearObjectsCache() {
			resource = null;
		}

		@Override
		public IWFProcess getProcess() {
			// Always null in this stub, because the engine here runs the action outside any
			// started process, unlike the host, where an action run by a workflow step gets the
			// process it runs in.
			return null;
		}

		@Override
		public Actor getUser() {
			return HostStore.get().actors.get(session.getInfo().getUserName());
		}
	}
}
