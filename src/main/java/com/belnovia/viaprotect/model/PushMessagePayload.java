/*
 * Copies the push fields out of the intent extras in the constructor; type is the only field that
 * must be present.
 */
package com.belnovia.viaprotect.model;

import android.content.Intent;
import android.text.TextUtils;

import sensors.PushParseException;

/**
 * A push message, read from the extras of the intent that carried it.
 */
public class PushMessagePayload {

	public String type;
	public String id;
	public String message;
	public String subject;
	public String action;

	/**
	 * @throws PushParseException when the message has no type
	 */
	public PushMessagePayload(Intent intent) throws PushParseException {
		type = intent.getStringExtra("type");
		// A missing or empty type rejects the whole message, while every other field may stay
		// null.
		if (TextUtils.isEmpty(type)) {
			throw new PushParseException("push message without type");
		}
		id = intent.getStringExtra("id");
		message = intent.getStringExtra("message");
		subject = intent.getStringExtra("subject");
		action = intent.getStringExtra("action");
	}

	/**
	 * Includes the message and subject text, so logging the payload prints its content.
	 */
	@Override
	public String toString() {
		return "PushMessagePayload [type=" + type + ", id=" + id + ", message=" + message + ", subject=" + subject
				+ ", action=" + action + "]";
	}
}
