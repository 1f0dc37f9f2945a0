package com.ibm.openpages.api.configuration;

/** Stand-in for the host's currency. */
public interface ICurrency {
}
