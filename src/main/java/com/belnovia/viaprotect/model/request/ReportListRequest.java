/*
 * A GET request for the list of reports, with a fixed target and no parameters.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

public class ReportListRequest extends BaseGetRequest {

	private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "mobile/report/list");

	@Override
	protected Uri getTargetUri() {
		return TARGET_URI;
	}

}
