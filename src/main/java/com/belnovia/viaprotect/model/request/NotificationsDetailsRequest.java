/*
 * A GET for one notification's details. The id is appended as a path segment to the notifications
 * report path, so the id "n1" targets .../mobile/report/notifications/n1.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

public class NotificationsDetailsRequest extends BaseGetRequest {

    private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "mobile/report/notifications");

    final String notificationId;

    @Override
    protected Uri getTargetUri() {
        Uri.Builder builder = TARGET_URI.buildUpon();
        builder.appendPath(notificationId);
        return builder.build();
    }

    public NotificationsDetailsRequest(String notificationId){
        this.notificationId = notificationId;
    }
}
