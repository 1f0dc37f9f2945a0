package com.prilaro.sdk.security;

/** Stand-in for the host's user: an actor with a first and last name. */
public class User extends Actor {

	private final String firstName;
	private final String lastName;

	public User(long id, String name, String emailAddress, String firstName, String lastName) {
		super(id, name, emailAddress);
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
