package com.prilaro.sdk.repository;

/** Stand-in for the host's AccessDeniedException. */
public class AccessDeniedException extends com.prilaro.sdk.common.OpenpagesException {
}
