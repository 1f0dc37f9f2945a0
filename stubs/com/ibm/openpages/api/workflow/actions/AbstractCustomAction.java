package com.ibm.openpages.api.workflow.actions;

import java.util.List;

/** Stand-in for the host's workflow custom action base: the operation context and the custom properties. */
public abstract class AbstractCustomAction {

	private final IWFOperationContext context;
	private final List<IWFCustomProperty> properties;

	public AbstractCustomAction(IWFOperationContext context, List<IWFCustomProperty> properties) {
		this.context = context;
		this.properties = properties;
	}

	public IWFOperationContext getContext() {
		return context;
	}

	/** The value of the custom property of this name, or null. */
	public String getPropertyValue(String name) {
		for (IWFCustomProperty property : properties) {
			if (property.getName().equals(name)) {
				return property.getValue();
			}
		}
		return null;
	}

	protected abstract void process() throws Exception;
}
