package com.ibm.openpages.api.trigger.ext;

import com.ibm.openpages.api.trigger.AbstractRule;

/** Stand-in for the host's default rule that extensions override. */
public class DefaultRule extends AbstractRule {
}
