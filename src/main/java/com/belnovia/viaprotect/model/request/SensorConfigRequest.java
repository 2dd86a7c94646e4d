/*
 * Describes a GET to config/fetch under BASE_URI. getTargetUri returns the same fixed URI for
 * every instance.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

public class SensorConfigRequest extends BaseGetRequest {
    private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "config/fetch");

    private String apiKey;

    public SensorConfigRequest(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    protected Uri getTargetUri() {
        return TARGET_URI;
    }
}
