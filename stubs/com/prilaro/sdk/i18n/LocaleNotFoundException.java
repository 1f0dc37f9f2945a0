package com.prilaro.sdk.i18n;

/** Stand-in for the host's LocaleNotFoundException. */
public class LocaleNotFoundException extends com.prilaro.sdk.common.OpenpagesException {
}
