package com.prilaro.sdk;

import com.prilaro.sdk.common.OpenpagesException;

/** Stand-in for the host's exception of this name. */
public class OpenpagesSessionException extends OpenpagesException {
}
