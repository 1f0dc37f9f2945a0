package com.prilaro.sdk.repository;

/** Stand-in for the host's refusal to associate a child to a parent it is associated to already. */
public class NodeExistsException extends com.prilaro.sdk.common.OpenpagesException {

	public NodeExistsException(String message) {
		super(message);
	}
}
