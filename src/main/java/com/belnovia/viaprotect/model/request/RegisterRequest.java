/*
 * A POST that confirms registration by sending the serialized device. toString appends the device
 * and closes the bracket that the base class leaves open.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

import com.belnovia.viaprotect.model.Device;

import sensors.AppEnvironment;

public class RegisterRequest  extends BasePostRequest {

	private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "register/confirm");

	private Device mDevice;

	public RegisterRequest(Device device) {
		this.mDevice = device;
	}

	@Override
	protected Uri getTargetUri() {
		return TARGET_URI;
	}

	@Override
	public String toString() {
		return super.toString() + mDevice + "]";
	}

	@Override
	public String getPayload() {
		return AppEnvironment.getInstance().getSerializer().serialize(mDevice);
	}

}
