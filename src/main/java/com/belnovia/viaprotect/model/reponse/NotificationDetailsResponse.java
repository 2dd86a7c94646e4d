/*
 * A JSON response that wraps a single notification item under the "notification" key, read through
 * getNotifcation.
 */
package com.belnovia.viaprotect.model.reponse;

import com.belnovia.viaprotect.model.NotificationItem;

import sensors.JsonField;

public class NotificationDetailsResponse extends BaseResponse {

    @JsonField(value = "notification")
    NotificationItem notification;

    public NotificationItem getNotifcation() {
        return notification;
    }
}
