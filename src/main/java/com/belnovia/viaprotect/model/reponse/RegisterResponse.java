/*
 * The registration result. It inherits the teams list from EmailResponse and adds the device API
 * key and the server public key, which have getters only.
 */
package com.belnovia.viaprotect.model.reponse;

import sensors.JsonField;

public final class RegisterResponse extends EmailResponse {

	@JsonField(value = "apiKey")
	private String registeredDeviceApiKey;

	@JsonField(value = "serverKey")
	private String serverPublicKey;

	public String getRegisteredDeviceApiKey() {
		return registeredDeviceApiKey;
	}

	public String getServerPublicKey() {
		return serverPublicKey;
	}
}
