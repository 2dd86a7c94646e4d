/*
 * Runs the app's start-up sequence when the process starts. onCreate initialises the audit log,
 * reads the environment name from the config.properties asset into DebugMode, and initialises
 * AppEnvironment with a callback. It then checks the app version and may queue GCM registration,
 * and on a new version schedules sensor download alarms, enables WifiBroadcastReceiver and clears
 * the stored risk. On API 16 and above it finishes by copying the keyguard's secure and locked
 * states into PrefsManager. The class also exposes a static instance, a lazily built analytics
 * tracker chosen by DebugMode's environment, and a cached SharedPreferences taken from
 * AppEnvironment.
 */
package com.belnovia.viaprotect.agent;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.service.SensorDownloadService;
import com.belnovia.viaprotect.service.listener.SensorDownloadServiceAlarmListener;
import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import sensors.AppEnvironment;
import sensors.AppInitCallback;
import sensors.AuditLog;
import sensors.ComponentToggle;
import sensors.DebugMode;
import sensors.GcmRegisterService;
import sensors.Logger;
import sensors.PrefsManager;
import sensors.Tracker;
import sensors.TrackerFactory;
import sensors.UiUtils;

public class ViaProtectAgentApplication extends Application {

    /**
     * Assigned by the constructor, so it normally holds the instance the framework creates for the
     * process.
     */
    private static ViaProtectAgentApplication instance;

    public ViaProtectAgentApplication() {
        instance = this;
    }

    /**
     * @return the application instance
     */
    public static ViaProtectAgentApplication getInstance() {
        // Reached only if the framework has not constructed the application yet; the instance made
        // here has no attached base context and none of the onCreate steps have run on it.
        if (instance == null) {
            instance = new ViaProtectAgentApplication();
        }
        return instance;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------
    //
    // Constructor and Create Lifecycle method
    //
    // ---------------------------------------------------------------------------------------------------------------------------------

	@Override
    public void onCreate() {
        super.onCreate();
        // The steps run in this order on every process start; loadConfig sets the environment name
        // that getTracker later checks through DebugMode to pick the tracker config.
        initFramework();
        loadConfig();
        initListeners();
        checkAppVersion();
        handleFirstRun();
        // On startup on 4.1 and above, sync the stored keyguard states.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Overwrites both stored values unconditionally, whereas VPDeviceAdminReceiver only
            // writes them when the stored secure flag differs from the keyguard.
            syncKeyguardState();
        }
    }

    
    /*
     * Stores the secure and locked keyguard states
     * as reported by the KeyguardManager.
     */
    @SuppressLint("NewApi")
    private void syncKeyguardState() {
        // sync secure state
        boolean keyguardMgrSecure = UiUtils.isKeyguardSecure(this.getApplicationContext());
        PrefsManager.getInstance().setScreenLockSecure(keyguardMgrSecure);
        Logger.debug("kg-mgr-secure: " + keyguardMgrSecure);

        // sync locked state
        boolean keyguardMgrLocked = UiUtils.isKeyguardLocked(this.getApplicationContext());
        PrefsManager.getInstance().setScreenLockLocked(keyguardMgrLocked);
        Logger.debug("kg-mgr-locked: " + keyguardMgrLocked);
    }

    private void loadConfig() {
        // try-with-resources closes the asset stream even if load throws; a missing asset or read
        // error is only printed, and a missing "env" key passes null to setEnvironmentName.
        try (InputStream rawResource = getAssets().open("config.properties")) {
            Properties properties = new Properties();
            properties.load(rawResource);
            String env = (String) properties.get("env");
            DebugMode.getInstance().setEnvironmentName(env);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // ---------------------------------------------------------------------------------------------------------------------------------
    //
    // boot-strap Lifecycle methods
    //
    // ---------------------------------------------------------------------------------------------------------------------------------

    /**
     * perform validation of app version.
     * Requests a GCM registration when the app version is new
     * or no GCM Reg ID is stored.
     */
    private void checkAppVersion() {
        // The outer catch lets any Throwable from the reflective call leave through sneakyThrow
        // without being declared on this method.
        try {
            // get the app version code
            int appVersionCode = -1;
            try { // get the current app version code
                PackageManager mgr = getPackageManager();
                String pkgName = getPackageName();
                PackageInfo pkgInfo;
                try {
                    // Exceptions thrown inside an invoked method arrive wrapped in
                    // InvocationTargetException, so the catch rethrows the cause; this lets
                    // NameNotFoundException reach its own catch below.
                    Method getPackageInfo = Class.forName("android.content.pm.PackageManager").getMethod("getPackageInfo",
                            String.class, int.class);
                    pkgInfo = (PackageInfo) getPackageInfo.invoke(mgr,   pkgName,  0);
                } catch (Throwable th) {
                    throw th.getCause();
                }
                // If the package lookup fails, appVersionCode stays at -1.
                appVersionCode = pkgInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
            // With the default of -1, a fresh install with version code 5 gives 5 > -1, so it
            // counts as new; a failed lookup (-1) is never greater than the default. This method
            // only reads PREF_APP_VERSION_CODE and never writes it.
            boolean newAppVersion = appVersionCode > PrefsManager.getInstance().getInt("PREF_APP_VERSION_CODE", -1);

            String gcmRegId = PrefsManager.getInstance().getString("PREF_GCM_REG_ID", null);

            // (re) register in either of the following cases,
            // if an APK Key ID is present:
            // a) new app version
            // b) the GCM Reg ID is null or empty
            if (PrefsManager.getInstance().hasApkKeyId()) {
                // For example, with an APK key ID present, an unchanged version and a stored ID of
                // "" still queues registration, because isEmpty treats null and "" alike.
                if (newAppVersion || (TextUtils.isEmpty(gcmRegId))) {
                    Intent intent = GcmRegisterService.getStartingIntent(this);
                    WakefulIntentService.sendWakefulWork(this, intent);
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Handles the first run of this app version
     */
    private void handleFirstRun() {
        // Uses PrefsManager's own notion of a new version, which is separate from the version-code
        // comparison in checkAppVersion.
        boolean isNewVersion = PrefsManager.getInstance().isNewVersion(this);

        if (isNewVersion && PrefsManager.getInstance().hasApkKeyId()) {
            // first add the alarm broadcasts
            Logger.debug("scheduleAlarms as this is First Run For This Version and download sensors now");
            // Alarms and the Wi-Fi receiver are set up only when an APK key ID exists, but the
            // risk keys below are cleared on any new version.
            SensorDownloadService.scheduleAlarms(new SensorDownloadServiceAlarmListener(true),
                    getApplicationContext(), true);
            ComponentToggle.enable(getApplicationContext(), WifiBroadcastReceiver.class);
        }

        if (isNewVersion) {
            // handle first run after install.
            // risk needs to be re-generated.
            PrefsManager.getInstance().remove("PREF_RISK");
            PrefsManager.getInstance().remove("PREF_RISK_TIMESTAMP");
        }
    }

    private Tracker tracker = null;
    /**
     * synchronized, so concurrent callers share one tracker; the version name and the enabled flag
     * are reapplied on every call, not just at creation.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            TrackerFactory factory = TrackerFactory.getInstance(this);
            if (DebugMode.getInstance().getEnvironment() == DebugMode.Environment.LIVE) {
                tracker = factory.newTracker(R.xml.app_tracker);
            } else {
                tracker = factory.newTracker(R.xml.app_tracker_qa);
            }
        }
        // set or reset some params here
        tracker.setAppVersion(UiUtils.getAppVersionName(this));
        tracker.setEnabled(true);

        return tracker;
    }

	private void initListeners() {
		AppEnvironment.init(getApplicationContext(),  new AppInitCallback(this));
	}

    /*
     * init core framework:
     * Audit Log
     */
    private void initFramework() {
        AuditLog.init(this);
    }

    // ---------------------------------------------------------------------------------------------------------------------------------
    //
    // Preferences
    //
    // ---------------------------------------------------------------------------------------------------------------------------------

    /**
     * Cached shared preferences
     */
    private SharedPreferences prefs;

    /**
     * Fetched once and then reused; only reloadPreferences replaces the cached object.
     */
    public final SharedPreferences getPreferences(){
    	if(null == prefs){
    		prefs = AppEnvironment.getInstance().getPreferences();
    	}
    	
        return prefs;
    }
    
    public void reloadPreferences(){
    	prefs = AppEnvironment.getInstance().getPreferences();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type T skips the checked-exception rule. The method never returns
        // normally, and its RuntimeException return type only lets callers write "throw
        // sneakyThrow(th)".
        throw (T) thrown;
    }

}
