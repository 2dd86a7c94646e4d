/*
 * A GET request for the organizations network report, with a fixed target and no parameters.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

public class OrganisationsReportRequest extends BaseGetRequest {

    private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "mobile/report/network/organizations");

    @Override
    protected Uri getTargetUri() {
        return TARGET_URI;
    }
}
