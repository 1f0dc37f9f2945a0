package com.prilaro.sdk.security;

/** Stand-in for the host's user or group: its id, name and email address. */
public class Actor {

	private final ActorId actorId;
	private final String name;
	private final String emailAddress;

	public Actor(long id, String name, String emailAddress) {
		this.actorId = new ActorId(id);
		this.name = name;
		this.emailAddress = emailAddress;
	}

	public ActorId getActorId() {
		return actorId;
	}

	public String getName() {
		return name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public boolean isGroup() {
		return false;
	}

	/** The store's users and groups are all enabled. */
	public boolean getIsEnabled() {
		return true;
	}
}
