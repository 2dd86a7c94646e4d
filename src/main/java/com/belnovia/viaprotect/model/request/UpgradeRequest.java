/*
 * Reuses everything RegisterRequest does with the given Device and only swaps the target to
 * register/upgrade under BASE_URI.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

import com.belnovia.viaprotect.model.Device;

public class UpgradeRequest extends RegisterRequest {
    private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "register/upgrade");


    @Override
    protected Uri getTargetUri() {
        return TARGET_URI;
    }

    public UpgradeRequest(Device device) {
        super(device);
    }
}
