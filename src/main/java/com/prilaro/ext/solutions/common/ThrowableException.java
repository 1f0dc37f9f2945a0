package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.service.ServiceFactory;
import com.ibm.openpages.api.trigger.AbstractEventHandler;

import java.util.ArrayList;

/**
 * An actionable that blocks the operation through the event handler's throwException: the
 * localized text of its error message key followed by its complementary message (the configured
 * field values and texts).
 */
public class ThrowableException extends Actionable {

	private final String throwableMessage;
	private final Object complementaryMessage;
	private final AbstractEventHandler eventHandler;

	public ThrowableException(String name, Boolean when, String throwableMessage, Object complementaryMessage, Context context,
			AbstractEventHandler eventHandler) {
		super(name, when, context);
		this.throwableMessage = throwableMessage;
		this.complementaryMessage = complementaryMessage;
		this.eventHandler = eventHandler;
	}

	@Override
	public void run() throws Exception {
		// The message key is resolved to localized application text before the event handler is
		// called.
		String text = ServiceFactory.getServiceFactory(getContext()).createConfigurationService().getLocalizedApplicationText(throwableMessage);
		// Concatenation appends the complementary message's toString; a null one adds nothing
		// rather than the text "null".
		eventHandler.throwException(text + (complementaryMessage == null ? "" : complementaryMessage), new ArrayList<Object>(), null,
				getContext());
	}
}
