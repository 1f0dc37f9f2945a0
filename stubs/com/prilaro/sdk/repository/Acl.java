package com.prilaro.sdk.repository;

/** Stand-in for the host's access list; the store grants its signed-in users all rights. */
public class Acl {
}
