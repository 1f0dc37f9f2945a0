package com.prilaro.sdk.trigger;

/** Stand-in for the host's trigger exception: thrown from a rule or action, it blocks the operation. */
public class TriggerException extends RuntimeException {

	private final Throwable originalCause;

	public TriggerException(String message, Throwable originalCause) {
		super(message, originalCause);
		this.originalCause = originalCause;
	}

	public Throwable getOriginalCause() {
		return originalCause;
	}
}
