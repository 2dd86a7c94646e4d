/*
 * Describes a GET to version under BASE_URI that carries the api key as a query parameter.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

public class VersionRequest extends BaseGetRequest {

    private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "version");
    private String apiKey;

    public VersionRequest(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    protected Uri getTargetUri() {
        // The query is added to a fresh builder on each call, so it never stacks up. A key "abc"
        // gives .../version?apiKey=abc.
        Uri.Builder builder = TARGET_URI.buildUpon();
        builder.appendQueryParameter("apiKey", apiKey);
        return builder.build();
    }
}
