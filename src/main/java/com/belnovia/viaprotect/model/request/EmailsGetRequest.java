/*
 * A GET request for the same account email path that EmailPostRequest posts to.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

public class EmailsGetRequest extends BaseGetRequest {

	private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "account/email");

	@Override
	protected Uri getTargetUri() {
		return TARGET_URI;
	}

}
