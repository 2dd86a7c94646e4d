/*
 * The base for GET requests. Subclasses supply the target Uri, and this class fixes the method to
 * GET and renders the Uri as a URL string. The base Uri is read from the debug configuration's
 * server when the class loads.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

import sensors.DebugMode;
import sensors.HttpMethod;

public abstract class BaseGetRequest {

	protected static final Uri BASE_URI =
			DebugMode.getConfig().getServer().getBaseUri();

	protected abstract Uri getTargetUri();

	public final String getTargetUrl() {
		return String.valueOf(getTargetUri());
	}

	public final HttpMethod getHttpMethodType() {
		return HttpMethod.GET;
	}

	public String toString() {
		return getClass().getSimpleName() + " [targetUrl=" + getTargetUrl();
	}

}
