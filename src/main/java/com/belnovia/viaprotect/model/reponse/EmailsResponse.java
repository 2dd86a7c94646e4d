/*
 * A JSON response whose singular "email" key holds a list of email strings.
 */
package com.belnovia.viaprotect.model.reponse;

import java.util.List;

import sensors.JsonField;

public class EmailsResponse extends BaseResponse {

	@JsonField(value = "email")
	List<String> emails;

	public List<String> getEmails() {
		return emails;
	}

}
