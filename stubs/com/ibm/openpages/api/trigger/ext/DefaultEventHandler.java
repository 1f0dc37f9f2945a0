package com.ibm.openpages.api.trigger.ext;

import com.ibm.openpages.api.trigger.AbstractEventHandler;

/** Stand-in for the host's default event handler that extensions override. */
public class DefaultEventHandler extends AbstractEventHandler {
}
