/*
 * A registration request that posts the device just as RegisterRequest does, but overrides the
 * target with its own constant holding the same register/confirm path.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

import com.belnovia.viaprotect.model.Device;

public class RegisterAsGuestRequest extends RegisterRequest {

	private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "register/confirm");

	public RegisterAsGuestRequest(Device device) {
		super(device);
	}

	@Override
	protected Uri getTargetUri() {
		return TARGET_URI;
	}

}
