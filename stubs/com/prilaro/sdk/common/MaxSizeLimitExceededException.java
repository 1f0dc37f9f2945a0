package com.prilaro.sdk.common;

/** Stand-in for the host's MaxSizeLimitExceededException. */
public class MaxSizeLimitExceededException extends com.prilaro.sdk.common.OpenpagesException {
}
