package com.ibm.openpages.api.service.local.application;

/** Stand-in for the host's application helpers. */
public class ApplicationUtils {
}
