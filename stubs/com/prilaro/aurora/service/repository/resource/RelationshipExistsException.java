package com.prilaro.aurora.service.repository.resource;

/** Stand-in for the host's refusal of an association that exists already; the store's associations are kept once instead. */
public class RelationshipExistsException extends RuntimeException {
}
