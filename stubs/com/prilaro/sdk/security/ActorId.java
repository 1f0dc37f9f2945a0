package com.prilaro.sdk.security;

/** Stand-in for the host's user or group id. */
public class ActorId {

	private final long id;

	public ActorId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ActorId && ((ActorId) other).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
