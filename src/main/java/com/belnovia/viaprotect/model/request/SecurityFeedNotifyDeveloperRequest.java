/*
 * Builds a POST to the notify-developer endpoint under BASE_URI whose JSON body reports one
 * notification id, either as a request or as an update. The constructor only stores the id and the
 * flag. getPayload then makes a new JsonObjectHolder, whose ContentClass gathers the device,
 * account and app details, and the app-wide JSON codec serializes it.
 */
package com.belnovia.viaprotect.model.request;

import android.net.Uri;
import android.os.Build;

import sensors.AppEnvironment;
import sensors.ByteCodec;
import sensors.JsonField;
import sensors.PrefsManager;

public class SecurityFeedNotifyDeveloperRequest extends BasePostRequest {
    private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "mobile/api/vmatrix/notify-developer");

    @Override
    protected Uri getTargetUri() {
        return TARGET_URI;
    }

    /**
     * Top-level JSON object. Built through the two-argument constructor, its type is "request" for a
     * fix request and "update" for a thank-you.
     */
    class JsonObjectHolder {
        @JsonField(name = "type")
        public String type;
        @JsonField(name = "content")
        public ContentClass content;

        public JsonObjectHolder() { }

        public JsonObjectHolder(String notificationId, boolean requested) {
            type = requested ? "request" : "update";
            content = new ContentClass(notificationId);
        }
    }

    public class ContentClass {
        @JsonField(name = "id")
        public String id;

        @JsonField(name = "timestamp")
        public String timestamp;

        @JsonField(name = "os")
        public String os;

        @JsonField(name = "osVersion")
        public String osVersion;

        @JsonField(name = "deviceModel")
        public String deviceModel;

        @JsonField(name = "userId")
        public String userId;

        @JsonField(name = "appVersion")
        public String appVersion;

        @JsonField(name = "apiKey")
        public String apiKey;

        /**
         * Every field is read when the object is built, not when it is serialized. Either
         * preference value is null if its key was never stored.
         */
        public ContentClass(String id) {
            this.id = id;
            // Milliseconds since the epoch, sent as a decimal string rather than a number.
            timestamp = Long.toString(System.currentTimeMillis());
            os = "android";
            // The API level number, for example "30", not the release name.
            osVersion = Integer.toString(Build.VERSION.SDK_INT);
            deviceModel = ByteCodec.getDeviceModel();
            userId = PrefsManager.getInstance().getString("PREF_REGISTERED_EMAIL", null);
            appVersion = AppEnvironment.getInstance().getAppVersion();
            apiKey = PrefsManager.getInstance().getString("PREF_APK_KEY_ID", null);
        }

    }

    private String id;
    private boolean requestFix;

    public SecurityFeedNotifyDeveloperRequest(String notificationId, boolean requested) {
        this.id = notificationId;
        this.requestFix = requested;
    }

    @Override
    public String getPayload() {
        // Because a fresh holder is built on every call, two calls on the same request give
        // different timestamps.
        return AppEnvironment.getInstance().getJsonCodec().toJson(new JsonObjectHolder(id, requestFix));
    }
}
