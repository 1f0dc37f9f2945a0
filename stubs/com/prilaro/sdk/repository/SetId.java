package com.prilaro.sdk.repository;

/** Stand-in for the host's id of an association set; the store keeps one set. */
public class SetId {
}
