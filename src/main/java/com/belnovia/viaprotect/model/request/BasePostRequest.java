/*
 * The base for POST requests. Subclasses give the target Uri and the serialized payload string,
 * and this class fixes the method to POST.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

import sensors.HttpMethod;

public abstract class BasePostRequest extends BaseRequest {

	private String hash;

	protected abstract Uri getTargetUri();

	public final String getTargetUrl() {
		return String.valueOf(getTargetUri());
	}

	public final HttpMethod getHttpMethodType() {
		return HttpMethod.POST;
	}

	/**
	 * Leaves the bracket open; subclasses append their own fields and the closing "]".
	 */
	public String toString() {
		return getClass().getSimpleName() + " [targetUrl=" + getTargetUrl();
	}

	public abstract String getPayload();

	public String getHash() {
		return this.hash;
	}

}
