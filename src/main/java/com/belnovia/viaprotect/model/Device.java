/*
 * A registration payload that callers fill through setters before it is serialized; only authCode
 * can be read back.
 */
package com.belnovia.viaprotect.model;

import sensors.JsonField;

/**
 * The device as it registers: maker, model, its public key, the team's auth code and the user's
 * email (null for a guest).
 */
public class Device {

	@JsonField(value = "manufacturer")
	private String manufacturer;

	@JsonField(value = "model")
	private String model;

	@JsonField(value = "deviceKey")
	private String deviceKey;

	@JsonField(value = "authCode")
	private String authCode;

	@JsonField(value = "userId")
	private String userId;

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Leaves deviceKey out of the string, so logging a Device does not print the key.
	 */
	@Override
	public String toString() {
		return "Device [manufacturer=" + manufacturer + ", model=" + model + ", authCode=" + authCode
				+ ", userId=" + userId + "]";
	}
}
