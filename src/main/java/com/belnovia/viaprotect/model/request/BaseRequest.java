/*
 * A shared base that holds the server base Uri, read once at class load from the debug
 * configuration. Subclasses must supply a target Uri and an HTTP method.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

import sensors.DebugMode;
import sensors.HttpMethod;

public abstract class BaseRequest {

	protected static final Uri BASE_URI =
			DebugMode.getConfig().getServer().getBaseUri();

	protected abstract Uri getTargetUri();

	public abstract HttpMethod getHttpMethodType();
	
}
