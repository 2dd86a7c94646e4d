/*
 * Holds the process-wide singletons: application context, preferences, JSON parser and converter,
 * and two status flags. init must run first; get and getInstance return null until one init has
 * succeeded. init reports its outcome through the callback instead of throwing. A failed init
 * leaves the previous instance in place, which is null on the first call.
 */
package sensors;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Process-wide environment: the application context, its default shared preferences (the same
 * file the settings screen writes), the JSON mapper and the upload flags.
 */
public final class AppEnvironment {
    private static AppEnvironment instance;

    private final Context context;
    /**
     * Not final because reset replaces it.
     */
    private SharedPreferences prefs;
    private final JsonParser jsonParser = new JsonParser();
    private final JsonConverter jsonConverter = new JsonConverter(jsonParser);
    /**
     * Volatile so that a flag written on a worker thread is seen by other threads; get and set are
     * separate calls, so there is no atomic check-and-set.
     */
    private volatile boolean uploading;
    private volatile boolean busy;

    private AppEnvironment(Context context) {
        // Only the application context is kept, so no activity is held past its lifetime.
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * The preferences are usable when this returns; the callback is told after that.
     */
    public static synchronized void init(Context context, ServiceLocator.InitCallback callback) {
        try {
            instance = new AppEnvironment(context);
        } catch (RuntimeException e) {
            // The exception goes to the callback rather than the caller, and onInitSuccess is
            // never called in that case.
            callback.onInitFailure(e);
            return;
        }
        callback.onInitSuccess();
    }

    public static AppEnvironment get() {
        return instance;
    }

    public static AppEnvironment getInstance() {
        return instance;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    /**
     * Reloads the default preferences through the given context; the stored context does not
     * change.
     */
    public void reset(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public Context getContext() {
        return context;
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Null when the package manager cannot find this app's own package.
            return null;
        }
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * json, getJsonParser, getJsonCodec and getSerializer all return the same parser object.
     */
    public JsonParser json() {
        return jsonParser;
    }

    public JsonParser getJsonParser() {
        return jsonParser;
    }

    public JsonParser getJsonCodec() {
        return jsonParser;
    }

    public JsonParser getSerializer() {
        return jsonParser;
    }

    /**
     * The converter wraps the same parser instance that the getters above return.
     */
    public JsonConverter getJsonConverter() {
        return jsonConverter;
    }
}
