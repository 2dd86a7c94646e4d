/*
 * Keeps the app's settings in one process-wide SharedPreferences instance obtained from
 * AppEnvironment, and shares a single editor for all writes. Every setter puts its value and calls
 * commit(), which saves the change and then reloads the cached fields on a background task. Some
 * getters return those cached fields, while others read the preferences directly. Objects such as
 * sensor config, batching, risk and reports are stored as JSON strings through AppEnvironment's
 * json() mapper. Risk and reports are stored together with a timestamp that decides whether the
 * stored copy is returned.
 */
package sensors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.belnovia.viaprotect.model.Batching;
import com.belnovia.viaprotect.model.Risk;
import com.belnovia.viaprotect.model.reponse.ReportListResponse;
import com.belnovia.viaprotect.model.reponse.SensorConfigResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class PrefsManager {
    /**
     * Created lazily by the synchronized getInstance, so only one instance exists per process.
     */
    private static PrefsManager instance = null;
    /**
     * Package-private so CommitTask can call commit on it. Every write goes through this one
     * editor.
     */
    SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    private String apkKeyId;
    private int uploadQueueSize;
    private long sensorConfigLastDownloaded;
    private long uploadDataLastUploaded;
    private long lastSensorCollected;
    private long nextRetryTime;
    private boolean waitingForRetry;
    private boolean active;
    private boolean hideNotifications;
    private boolean screenLockSecure;
    private boolean screenLockLocked;

    public static synchronized PrefsManager getInstance() {
        if (null == instance) {
            instance = new PrefsManager();
        }
        return instance;
    }

    private PrefsManager() {
        init();
    }

    /**
     * prefs must be assigned before edit() and reload(), which both read it. clear() calls this
     * again to pick up fresh preferences after a reset.
     */
    private void init() {
        prefs = AppEnvironment.get().getPrefs();
        editor = prefs.edit();
        reload();
    }

    public void reload() {
        loadFromPrefs();
    }

    /**
     * Runs loadFromPrefs on an AsyncTask. Cached fields therefore catch up with stored values only
     * after the task runs.
     */
    public void reloadAsync() {
        new RefreshTask().execute();
    }

    public void remove(String key) {
        editor.remove(key);
        commit();
    }

    /**
     * Uses the synchronous commit() so the wipe is written before AppEnvironment is reset and init
     * re-reads the preferences and a new editor.
     */
    public void clear(Context context) {
        editor.clear();
        editor.commit();
        AppEnvironment.get().reset(context);
        init();
    }

    public String getApkKeyId() {
        return apkKeyId;
    }

    public boolean isScreenLockSecure() {
        return screenLockSecure;
    }

    public boolean hasApkKeyId() {
        return !TextUtils.isEmpty(apkKeyId);
    }

    /**
     * Returns true when no registered email is stored or the stored one is empty.
     */
    public boolean isNotRegistered() {
        String email = PrefsManager.getInstance().getString("PREF_REGISTERED_EMAIL", null);
        if (TextUtils.isEmpty(email)) {
            return true;
        }
        return false;
    }

    public boolean isHideNotifications() {
        return hideNotifications;
    }

    public String getRegisteredEmail() {
        return getString("PREF_REGISTERED_EMAIL", null);
    }

    /**
     * Only the stored value changes here. getApkKeyId and hasApkKeyId keep the old cached value
     * until the async reload after commit has run.
     */
    public final void setApkKeyId(String keyId) {
        editor.putString("PREF_APK_KEY_ID", keyId);
        commit();
    }

    public final void setScreenLockSecure(boolean secure) {
        editor.putBoolean("PREF_SCREEN_LOCK_STATUS_SECURE", secure);
        commit();
    }

    public final void setScreenLockLocked(boolean locked) {
        editor.putBoolean("PREF_SCREEN_LOCK_STATUS_LOCKED", locked);
        commit();
    }

    public long getSensorConfigLastDownloaded() {
        return sensorConfigLastDownloaded;
    }

    /**
     * Unlike setApkKeyId, this updates the cached field at once as well as storing it.
     */
    public void setSensorConfigLastDownloaded(long millis) {
        sensorConfigLastDownloaded = millis;
        putLong("PREF_SENSOR_CONFIG_LAST_DOWNLOADED", millis);
    }

    public long getUploadDataLastUploaded() {
        return uploadDataLastUploaded;
    }

    public long getLastSensorCollected() {
        return lastSensorCollected;
    }

    /**
     * Defaults to true when the setting has never been written.
     */
    public boolean isCellularDataAllowed() {
        return getBoolean("PREF_SENSOR_CONFIG_CELLULAR", true);
    }

    public void setCellularConfig(boolean allow) {
            putBoolean("PREF_SENSOR_CONFIG_CELLULAR", allow);
    }

    /**
     * With nothing stored, returns a default Batching whose period is 366 days in seconds,
     * 31,622,400.
     */
    public Batching getBatching() {
        String json = getString("PREF_SENSOR_CONFIG_BATCHING", null);
        if (null != json) {
            return AppEnvironment.get().json().fromJson(json, Batching.class);
        } else {
            return new Batching(true, TimeUnit.DAYS.toSeconds(366), true);
        }
    }

    /**
     * A null batching stores null, which SharedPreferences treats as removing the key, so
     * getBatching then returns its default.
     */
    public final void setBatching(Batching batching) {
        String json = null;
        if (batching != null) {
            json = AppEnvironment.get().json().toJson(batching);
        }
        editor.putString("PREF_SENSOR_CONFIG_BATCHING", json);
        commit();
    }

    public void setNextRetryTime(long date) {
        nextRetryTime = date;
        putLong("PREF_UPLOAD_NEXT_RETRY_TIME", nextRetryTime);
    }

    public void setWaitingForRetry(boolean waitingForRetry) {
        this.waitingForRetry = waitingForRetry;
        putBoolean("PREF_UPLOAD_WAITING_FOR_RETRY", waitingForRetry);
    }

    public void setUploadDataLastUploaded(long millis) {
        uploadDataLastUploaded = millis;
        putLong("PREF_UPLOAD_DATA_LAST_UPLOADED", uploadDataLastUploaded);
    }

    public final boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public final String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public final String getStringOrNull(String key) {
        return prefs.getString(key, null);
    }

    public final long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public final int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public final void putInt(String key, int value) {
        if (key != null) {
            editor.putInt(key, value);
            commit();
        }
    }

    public final void putString(String key, String value) {
        if (key != null) {
            editor.putString(key, value);
            commit();
        }
    }

    /**
     * Casts the shared editor to fa.SecureEditor. A ClassCastException follows if the editor is of
     * another type.
     */
    public final void putSecureString(String key, String value) throws Throwable {
        if (key != null) {
            ((fa.SecureEditor) editor).putSecureString(key, value);
            commit();
        }
    }

    /**
     * When the invoked method itself throws, reflection wraps that exception, and the catch
     * rethrows its cause so callers see the original exception.
     */
    public final String getEncryptedString(String key, String defValue) throws Throwable {
        SharedPreferences preferences = prefs;
        try {
            // Invokes o.fa's (String, String) lookup reflectively on the stored preferences.
            return (String) fa.ClassFinder.find("o.fa")
                    .getMethod("\u02ca", String.class, String.class)
                    .invoke(preferences, key, defValue);
        } catch (Throwable e) {
            throw e.getCause();
        }
    }

    /**
     * Returns null for a null key or an empty or missing value. Otherwise it returns the stored
     * string decoded by ByteCodec.
     */
    public final byte[] getDecodedBytes(String key, String defValue) throws Throwable {
        if (key != null) {
            String base64 = getEncryptedString(key, defValue);
            if (!TextUtils.isEmpty(base64)) {
                return ByteCodec.decode(base64);
            }
        }
        return null;
    }

    public final void putLong(String key, long value) {
        if (key != null) {
            editor.putLong(key, value);
            commit();
        }
    }

    public final void putBoolean(String key, boolean value) {
        if (key != null) {
            editor.putBoolean(key, value);
            commit();
        }
    }

    public final SensorConfigResponse getSensorConfig() {
        String json = getString("PREF_CURRENT_SENSOR_CONFIG", null);
        if (null != json) {
            return AppEnvironment.get().json().fromJson(json, SensorConfigResponse.class);
        } else {
            return null;
        }
    }

    public final void setSensorConfig(SensorConfigResponse sensorConfig) {
        String json = null;
        if (sensorConfig != null) {
            json = AppEnvironment.get().json().toJson(sensorConfig);
        }
        editor.putString("PREF_CURRENT_SENSOR_CONFIG", json);
        commit();
    }

    /**
     * Unless forced, returns null while the stored risk is under 10 seconds old. For example,
     * stored at T and read at T+4000 ms gives a refresh time of T+10000, which is later than now,
     * so the result is null. With no timestamp stored, it defaults to 0 and the check passes.
     */
    public final Risk getRisk(boolean force) {
        long timeStamp = getLong("PREF_RISK_TIMESTAMP", 0);
        long timeToRefresh = timeStamp + TimeUnit.SECONDS.toMillis(10);

        if ((!force) && (timeToRefresh > System.currentTimeMillis())) {
            return null;
        }

        String json = getString("PREF_RISK", null);
        if (null != json) {
            return AppEnvironment.get().json().fromJson(json, Risk.class);
        } else {
            return null;
        }
    }

    /**
     * The JSON and its timestamp go into the same edit and one commit, so getRisk sees them
     * together.
     */
    public final void setRisk(Risk risk) {
        String json = null;
        if (risk != null) {
            json = AppEnvironment.get().json().toJson(risk);
        }
        editor.putString("PREF_RISK", json);
        editor.putLong("PREF_RISK_TIMESTAMP", System.currentTimeMillis());
        commit();
    }

    /**
     * The reverse of getRisk: returns the stored reports only while they are under 6 hours
     * (21,600,000 ms) old, and null once they are older or absent.
     */
    public final ReportListResponse getReports() {
        long timeStamp = getLong("PREF_REPORTS_TIMESTAMP", 0);
        long timeToRefresh = timeStamp + TimeUnit.HOURS.toMillis(6);

        if (timeToRefresh > System.currentTimeMillis()) {
            String json = getString("PREF_REPORTS", null);
            if (null != json) {
                return AppEnvironment.get().json().fromJson(json, ReportListResponse.class);
            }
        }

        return null;
    }

    public final void setReports(ReportListResponse report) {
        String json = null;
        if (report != null) {
            json = AppEnvironment.get().json().toJson(report);
        }
        editor.putString("PREF_REPORTS", json);
        editor.putLong("PREF_REPORTS_TIMESTAMP", System.currentTimeMillis());
        commit();
    }

    /**
     * Returns a new empty list when nothing has been stored.
     */
    public final List<String> getRepeatingSensorIds() {
        String json = getString("PREF_CURRENT_REPEATING_SENSOR_IDS", null);
        if (null != json) {
            SensorIdList sensorIdList = AppEnvironment.get().json().fromJson(json, SensorIdList.class);
            return sensorIdList.getSensorIds();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The list is wrapped in SensorIdList so the JSON mapper writes an object, which
     * getRepeatingSensorIds reads back.
     */
    public final void setRepeatingSensorIds(List<String> ids) {
        SensorIdList sensorIdList = new SensorIdList(ids);
        String json = AppEnvironment.get().json().toJson(sensorIdList);
        editor.putString("PREF_CURRENT_REPEATING_SENSOR_IDS", json);
        commit();
    }

    /**
     * Returns true once per version increase and records the new version code. For example, with
     * 12 stored and 13 installed, it writes 13 and returns true, and the next call returns false.
     * On first run the stored value defaults to -1, so any found version counts as new. If the
     * package lookup fails, current stays at -1 and the result is false.
     */
    public boolean isNewVersion(Context context) {
        int current = -1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            current = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Keep -1 when the package cannot be found.
        }
        int stored = prefs.getInt("PREF_APP_VERSION_CODE", -1);
        if (current > stored) {
            putInt("PREF_APP_VERSION_CODE", current);
            return true;
        } else {
            return false;
        }
    }

    public void setSkipWelcome(boolean skip) {
        putBoolean("PREF_SKIP_WELCOME", skip);
    }

    /**
     * The welcome screen is where the device registers, so it is skipped only once registered.
     */
    public boolean shouldSkipWelcome() {
        // Both the skip flag and a non-empty stored key id are required, and the key id is read
        // from prefs rather than the cached field.
        return getBoolean("PREF_SKIP_WELCOME", false) && !TextUtils.isEmpty(getStringOrNull("PREF_APK_KEY_ID"));
    }

    /**
     * Kept in memory only and never written to preferences.
     */
    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * On API 9 and later, apply() updates the in-memory preferences at once and writes to disk in
     * the background. Older releases commit on a CommitTask instead. The async reload then
     * refreshes the cached fields.
     */
    @SuppressLint("NewApi")
    private void commit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            new CommitTask(this).execute();
        }
        reloadAsync();
    }

    /**
     * Timestamps default to -1 when absent, and flags default to false.
     */
    private void loadFromPrefs() {
        apkKeyId = prefs.getString("PREF_APK_KEY_ID", null);
        uploadQueueSize = prefs.getInt("PREF_UPLOAD_QUEUE_SIZE", 0);
        sensorConfigLastDownloaded = prefs.getLong("PREF_SENSOR_CONFIG_LAST_DOWNLOADED", -1);
        uploadDataLastUploaded = prefs.getLong("PREF_UPLOAD_DATA_LAST_UPLOADED", -1);
        lastSensorCollected = prefs.getLong("PREF_LAST_SENSOR_COLLECTED_TIMESTAMP", -1);
        nextRetryTime = prefs.getLong("PREF_UPLOAD_NEXT_RETRY_TIME", -1);
        waitingForRetry = prefs.getBoolean("PREF_UPLOAD_WAITING_FOR_RETRY", false);
        hideNotifications = prefs.getBoolean("PREF_HIDE_NOTIFICATIONS", false);
        screenLockSecure = prefs.getBoolean("PREF_SCREEN_LOCK_STATUS_SECURE", false);
        screenLockLocked = prefs.getBoolean("PREF_SCREEN_LOCK_STATUS_LOCKED", false);
    }

    /**
     * An inner class, so it reloads the fields of the PrefsManager that created it.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void> {
        private RefreshTask() {
        }

        protected Void doInBackground(Void... params) {
            loadFromPrefs();
            return null;
        }
    }

    /**
     * Holder for the sensor id list used in its JSON form.
     */
    static class SensorIdList {
        private List<String> sensorIds;

        public SensorIdList(List<String> sensorIds) {
            this.sensorIds = sensorIds;
        }

        public List<String> getSensorIds() {
            return sensorIds;
        }
    }
}
