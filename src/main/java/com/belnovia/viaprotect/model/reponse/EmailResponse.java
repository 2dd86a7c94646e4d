/*
 * A JSON response that exposes the list of registration team details under the "teams" key;
 * RegisterResponse extends it.
 */
package com.belnovia.viaprotect.model.reponse;

import com.belnovia.viaprotect.model.RegisterationTeamDetails;

import java.util.List;

import sensors.JsonField;

public class EmailResponse extends BaseResponse {

	@JsonField(value = "teams")
	private List<RegisterationTeamDetails> teams;

	public List<RegisterationTeamDetails> getTeams() {
		return teams;
	}
}
