/*
 * Holds the fields every reply shares and decides success from the HTTP status stored in code.
 */
package com.belnovia.viaprotect.model.reponse;

import sensors.JsonField;

/**
 * Fields every reply shares. The code is the HTTP status, set by ApiClient.
 */
public class BaseResponse {

	@JsonField(value = "code")
	private int code;

	@JsonField(value = "message")
	private String message;

	@JsonField(value = "status")
	private String status;

	/**
	 * For example, 200 and 204 count as success, while 304 and 404 do not; a code that was never
	 * set stays 0 and counts as failure.
	 */
	public boolean isSuccessful() {
		return code >= 200 && code < 300;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public String getStatus() {
		return status;
	}
}
