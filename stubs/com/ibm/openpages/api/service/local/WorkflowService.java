package com.ibm.openpages.api.service.local;

import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.service.IWorkflowService;
import com.ibm.openpages.api.workflow.IWFProcess;
import com.ibm.openpages.api.workflow.IWFProcessDefinition;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.ContentType;

import java.util.Map;

/**
 * Stand-in for the host's workflow service over the store's process definitions (each for one
 * object type); starting a process records it in the store as "definition on object".
 */
public class WorkflowService implements IWorkflowService {

	/** The store keeps one version of each definition, so the flag changes nothing. */
	@Override
	public IWFProcessDefinition getProcessDefinition(String name, Id typeId, boolean flag) {
		for (Map.Entry<Long, String[]> definition : HostStore.get().workflows.entrySet()) {
			ContentType type = HostStore.get().types.get(definition.getValue()[1]);
			if (definition.getValue()[0].equals(name) && type != null && type.getContentTypeId().getId() == typeId.longValue()) {
				return new Definition(new Id(definition.getKey()), name);
			}
		}
		return null;
	}

	@Override
	public IWFProcess startProcess(Id definitionId, Id objectId) {
		String[] definition = HostStore.get().workflows.get(definitionId.longValue());
		if (definition == null) {
			throw new IllegalArgumentException("No workflow definition " + definitionId);
		}
		// This stub only records the process and runs none of its steps, unlike the host, which
		// starts it.
		final Id processId = new Id(HostStore.get().nextId());
		HostStore.get().processes.put(processId.longValue(), definition[0] + " on " + ResourceService.master(objectId).getName(false));
		return () -> processId;
	}

	private static class Definition implements IWFProcessDefinition {

		private final Id id;
		private final String name;

		Definition(Id id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public Id getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}
	}
}
