/*
 * The immutable result of an authorisation check: a single flag fixed in the constructor.
 */
package com.renvalor.framework.entity;

/**
 * The outcome of an API request's authorisation check.
 */
public class AuthData {
	private boolean authorized;

	public AuthData(boolean authorized) {
		this.authorized = authorized;
	}

	public boolean isAuthorized() {
		return authorized;
	}
}
