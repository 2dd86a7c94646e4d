/*
 * A read-only JSON mapping: the deserializer fills the fields, and there are getters but no
 * setters or constructor arguments.
 */
package com.belnovia.viaprotect.model;

import sensors.JsonField;

/**
 * A team the user's email may join, with the code that joins it.
 */
public class RegisterationTeamDetails {

	@JsonField(value = "name")
	private String name;

	@JsonField(value = "authCode")
	private String authCode;

	public String getName() {
		return name;
	}

	public String getAuthCode() {
		return authCode;
	}
}
