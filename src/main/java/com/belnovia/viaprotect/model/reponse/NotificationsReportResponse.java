/*
 * A JSON response for one page of notification items. The total, limit and offset that describe
 * the page are public fields; the list itself is read through getNotifcations.
 */
package com.belnovia.viaprotect.model.reponse;

import com.belnovia.viaprotect.model.NotificationItem;

import java.util.List;

import sensors.JsonField;

public class NotificationsReportResponse extends BaseResponse {

    @JsonField(value = "notifications")
    List<NotificationItem> notifications;

    @JsonField(value = "total")
    public int total;

    @JsonField(value = "limit")
    public int limit;

    @JsonField(value = "offset")
    public int offset;

    public List<NotificationItem> getNotifcations() {
        return notifications;
    }
}
