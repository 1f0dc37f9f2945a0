package com.prilaro.sdk.repository;

/** Stand-in for the host's options of copying objects. */
public class CopyOptions {
}
