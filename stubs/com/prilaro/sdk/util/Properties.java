package com.prilaro.sdk.util;

/** Stand-in for the host's properties: Java's. */
public class Properties extends java.util.Properties {
}
