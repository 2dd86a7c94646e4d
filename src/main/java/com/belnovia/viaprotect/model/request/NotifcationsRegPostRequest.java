/*
 * A POST that registers a notification token, sent as a JSON object with a single "token" key.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;

import sensors.AppEnvironment;
import sensors.JsonField;

public class NotifcationsRegPostRequest extends BasePostRequest {

    private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "device/notifications/register");

    private String token;

    public NotifcationsRegPostRequest(String token) {
        this.token = token;
    }

    @Override
    protected Uri getTargetUri() {
        return TARGET_URI;
    }

    @Override
    public String getPayload() {
        return AppEnvironment.getInstance().getSerializer().serialize(new JsonObjectHolder(token));
    }


    /**
     * A holder whose only field becomes the "token" key, for example {"token":"abc"} for the token
     * "abc". As an inner class, it is created fresh on each getPayload call.
     */
    class JsonObjectHolder {

        @JsonField(value = "token")
        public String token;

        public JsonObjectHolder(){
        }

        public JsonObjectHolder(String token) {
            this.token = token;
        }
    }
}
