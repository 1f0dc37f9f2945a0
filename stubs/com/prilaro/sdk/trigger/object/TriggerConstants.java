package com.prilaro.sdk.trigger.object;

/** Stand-in for the host's names of trigger context attributes. */
public class TriggerConstants {

	public static class ResourceTriggerConstants {
		public static final String CONTEXT_ATTR_PRIMARY_PARENT = "primary.parent";
	}
}
