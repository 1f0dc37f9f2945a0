package com.prilaro.sdk.cache;

import com.prilaro.sdk.common.OpenpagesException;

/** Stand-in for the host's exception of this name. */
public class CacheException extends OpenpagesException {
}
