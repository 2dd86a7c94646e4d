/*
 * A GET for a page of notifications. The paging values are passed as query parameters, which are
 * rebuilt on each call.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

import sensors.Logger;

public class NotificationsReportRequest extends BaseGetRequest {

    private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "mobile/report/notifications");

    public static int DEFAULT_NUMBER_OF_ITEMS = 25;

    private final int limit;
    private final int offset;

    @Override
    protected Uri getTargetUri() {
        Uri.Builder builder = TARGET_URI.buildUpon();
        // Zero values are left out of the query. The default request (limit 25, offset 0) adds
        // only num=25, while (10, 20) adds offset=20&num=10.
        if(offset != 0)
            builder.appendQueryParameter("offset", offset + "");
        if(limit != 0)
            builder.appendQueryParameter("num", limit + "");
        // Logs only the path, so the query parameters do not appear in this debug line.
        Logger.debug("url:" + builder.build().getPath());
        return builder.build();
    }


    public NotificationsReportRequest() {
        this.limit = DEFAULT_NUMBER_OF_ITEMS;
        offset = 0;
    }

    public NotificationsReportRequest(int limit,  int offset) {
        this.limit = limit;
        this.offset = offset;
    }
}
