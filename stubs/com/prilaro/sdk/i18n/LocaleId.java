package com.prilaro.sdk.i18n;

/** Stand-in for the host's locale id; the store has one locale. */
public class LocaleId {
}
