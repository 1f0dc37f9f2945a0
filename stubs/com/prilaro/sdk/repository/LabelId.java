package com.prilaro.sdk.repository;

/** Stand-in for the host's label id; the store keeps no labels yet. */
public class LabelId {

	public LabelId(long id) {
	}
}
