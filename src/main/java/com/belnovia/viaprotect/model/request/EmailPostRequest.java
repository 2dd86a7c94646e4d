/*
 * A POST to the account email endpoint that either adds or removes one address. The action decides
 * which small holder class gets serialized, so the JSON key is "add" or "remove", with the email
 * as its value.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

import sensors.AppEnvironment;
import sensors.JsonField;

public class EmailPostRequest extends BasePostRequest {

	public enum ACTION {
		ADD, REMOVE
	}

    ACTION action;
    String email;

	private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "account/email");

	/**
	 * true maps to ADD and false to REMOVE.
	 */
	public EmailPostRequest(String email, boolean forAdd) {
        this(email, forAdd ? ACTION.ADD : ACTION.REMOVE);
	}

    public EmailPostRequest(String email, ACTION action) {
        this.action = action;
        this.email = email;
    }

    @Override
	protected Uri getTargetUri() {
		return TARGET_URI;
	}

	@Override
	public String toString() {
		String ret = super.toString();
		// Needs a non-null action, since name() is called on it.
		ret += action.name() +", ";
		ret += email;
		ret += "]";
		return ret;
	}

	@Override
	public String getPayload() {
		if(action == ACTION.ADD) {
			return AppEnvironment.getInstance().getSerializer().serialize(new EmailAdd(email));
		}
		else {
			return AppEnvironment.getInstance().getSerializer().serialize(new EmailRemove(email));
		}
	}

	class EmailRemove {

		@JsonField("remove")
		public String email;

		public EmailRemove(){
		}

		public EmailRemove(String email) {
			this.email = email;
		}
	}


	class EmailAdd {

		@JsonField("add")
		public String email;

		public EmailAdd(){
		}

		public EmailAdd(String email) {
			this.email = email;
		}
	}
}
