package com.prilaro.sdk.repository;

/** Stand-in for the host's SetNotFoundException. */
public class SetNotFoundException extends com.prilaro.sdk.common.OpenpagesException {
}
