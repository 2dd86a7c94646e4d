package sensors;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the Google Cloud Messaging client (GoogleCloudMessaging), which can't be had here.
 * No network: register makes a registration id locally and keeps it in private preferences until
 * unregister, as GCM keeps one id per app install. The sender ids are taken as given and not
 * looked at.
 */
public class GcmClient {

    private static final String PREFS_NAME = "gcm_client";
    private static final String KEY_REG_ID = "registration_id";

    private final SharedPreferences prefs;

    private GcmClient(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The state lives in preferences, so every instance for the same app sees the same id.
     */
    public static GcmClient getInstance(Context context) {
        return new GcmClient(context.getApplicationContext());
    }

    /**
     * Returns the id kept from an earlier register call, or a new one.
     */
    public synchronized String register(String... senderIds) throws IOException {
        String regId = prefs.getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = "local-" + UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REG_ID, regId).commit();
        }
        return regId;
    }

    public synchronized void unregister() throws IOException {
        prefs.edit().remove(KEY_REG_ID).commit();
    }
}
