/*
 * A DELETE request for one device, aimed at the device path with the id appended.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

import sensors.HttpMethod;

public final class DeleteDeviceRequest extends BaseRequest {

	private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "device");

	private String mDeviceId;

	public DeleteDeviceRequest(String deviceId) {
		mDeviceId = deviceId;
	}

	@Override
	public HttpMethod getHttpMethodType() {
		return HttpMethod.DELETE;
	}

	@Override
	protected Uri getTargetUri() {
		// The id is added as an encoded path segment, so device "abc" gives .../device/abc. A new
		// Uri is built on every call.
		Uri.Builder builder = TARGET_URI.buildUpon();
		builder.appendPath(mDeviceId);
		return builder.build();
	}
}
