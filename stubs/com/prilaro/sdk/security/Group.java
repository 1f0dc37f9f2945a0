package com.prilaro.sdk.security;

import java.util.ArrayList;

/** Stand-in for the host's group: an actor whose members are users and groups. */
public class Group extends Actor {

	private final ArrayList<Actor> members = new ArrayList<Actor>();

	public Group(long id, String name, String emailAddress) {
		super(id, name, emailAddress);
	}

	public ArrayList<Actor> getMembers() {
		return members;
	}

	@Override
	public boolean isGroup() {
		return true;
	}
}
