package com.prilaro.sdk.trigger;

import com.prilaro.sdk.common.ErrorMessage;

import java.text.MessageFormat;
import java.util.List;

/** Stand-in for the host's trigger exception: thrown from a rule or action, it blocks the operation. */
public class TriggerException extends RuntimeException {

	private final Throwable originalCause;

	public TriggerException(String message, Throwable originalCause) {
		super(message, originalCause);
		this.originalCause = originalCause;
	}

	/** The error message's text with its parameters filled in. */
	public TriggerException(ErrorMessage message, List<Object> params, Throwable originalCause) {
		this(params == null || params.isEmpty() ? message.toString() : MessageFormat.format(message.toString(), params.toArray()),
				originalCause);
	}

	public Throwable getOriginalCause() {
		return originalCause;
	}
}
