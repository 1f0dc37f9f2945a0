package com.prilaro.sdk.security;

import com.prilaro.sdk.HostStore;

/** Stand-in for the host's security service over the store's users and groups. */
public class SecurityService {

	public User getUser(String name) throws ActorNotFoundException {
		Actor actor = HostStore.get().actors.get(name);
		if (!(actor instanceof User)) {
			throw new ActorNotFoundException(name);
		}
		return (User) actor;
	}

	public Group getGroup(ActorId id) throws ActorNotFoundException {
		for (Actor actor : HostStore.get().actors.values()) {
			if (actor instanceof Group && actor.getActorId().equals(id)) {
				return (Group) actor;
			}
		}
		throw new ActorNotFoundException(String.valueOf(id));
	}
}
