package com.belnovia.viaprotect.admin;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.belnovia.viaprotect.agent.activities.NotificationDetailsActivity;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.service.SensorDataCollectionService;
import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

import java.util.Random;

import sensors.AppEnvironment;
import sensors.DeviceAdminRemovalTask;
import sensors.PrefsManager;
import sensors.Logger;
import sensors.UiUtils;

/**
 * Keeps the stored screen-lock flags in line with the KeyguardManager when device admin is enabled
 * or disabled, and after a password change.
 */
public class VPDeviceAdminReceiver extends DeviceAdminReceiver {
	// Handle the three broadcasts from the DeviceAdminReceiver:
    // onEnabled
    // onDisabled
    // onPasswordChanged

    //
    // shared handling of password change broadcasts,
    // invoked later by a delayed runnable on 4.1.x or above
    //
    public static void handlePasswordChange(VPDeviceAdminReceiver receiver) {
        // Public static entry point so that DeviceAdminRemovalTask can reach the private
        // reportPasswordChange.
        receiver.reportPasswordChange();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        boolean prefsSecure = PrefsManager.getInstance().isScreenLockSecure();
        // The KeyguardManager is the source of truth here: prefs are overwritten to match it,
        // never the other way round.
        boolean keyguardSecure = UiUtils.isKeyguardSecure(context.getApplicationContext());

        if (prefsSecure != keyguardSecure) {
            // prefs are out-of-sync with the KeyguardManager:
            // update prefs to match.
            Logger.debug("enabled rcvr. prefs != kg-mgr. update prefs");
            Logger.debug("prefs: " + prefsSecure + ", kg-mgr: " + keyguardSecure);
            PrefsManager.getInstance().setScreenLockSecure(keyguardSecure);
        } else {
            Logger.debug("enabled rcvr. prefs == kg-mgr. do nothing. value is " + prefsSecure);
        }
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getResources().getString(R.string.settings_device_admin_deactivate_explaination);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        // Device admin just got disabled:
        // update prefs to indicate an insecure keyguard to be safe
        Logger.debug("disabled rcvr. set prefs to false i.e insecure to be safe");
        // Both flags are cleared and the keyguard is not re-read. They stay false until onEnabled,
        // a password change or the next app start syncs them again.
        PrefsManager.getInstance().setScreenLockSecure(false);
        PrefsManager.getInstance().setScreenLockLocked(false);
    }

    /*
     * Password changed broadcast.
     * On 4.1 and above the handling is delayed by one second and then
     * the KeyguardManager is queried for the state of the device.
     */
    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
        // Below JELLY_BEAN the broadcast only reaches super: nothing is reported and prefs are
        // untouched. new Handler() binds to the calling thread's Looper, so the runnable runs on
        // the thread that delivered the broadcast.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // 4.1/4.2 and above
            // Delay handling for one second...
            new Handler().postDelayed(new DeviceAdminRemovalTask(this), 1000L);
        }
    }

    @SuppressLint("NewApi")
    private void reportPasswordChange() {
        boolean prefsSecure = PrefsManager.getInstance().isScreenLockSecure();
        Context context = AppEnvironment.getInstance().getContext();
        boolean keyguardSecure = UiUtils.isKeyguardSecure(context);
        Logger.debug("onPasswordChanged prefs (before): " + prefsSecure + ", kg-mgr (after): " + keyguardSecure);

        // non-secure; raise a notification
        if (!keyguardSecure) {
            // device is now in an non-secure state;
            // raise a notification to inform the user
            int notificationId = new Random().nextInt(Integer.MAX_VALUE - 1001) + 1001;
            // The id falls in 1001..Integer.MAX_VALUE-1. For example, nextInt returning 0 gives
            // 1001. It is also the request code, so each notification gets its own PendingIntent
            // instead of FLAG_UPDATE_CURRENT rewriting an earlier one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    notificationId,
                    NotificationDetailsActivity.createDeviceAdminIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            String title = context.getString(R.string.notification_wifi_connnect_title);
            String text = context.getString(R.string.notification_device_admin_msg);
            UiUtils.showNotification(context, notificationId, title, text, pendingIntent);
        }

        // query the KeyguardManager's locked state as well
        boolean keyguardLocked = UiUtils.isKeyguardLocked(context);

        // update prefs to correct incorrect records
        if (prefsSecure != keyguardSecure) {
            Logger.debug("update prefs");
            // The locked flag is written only together with a secure-flag correction. The bundle
            // below always carries the freshly queried values.
            PrefsManager.getInstance().setScreenLockSecure(keyguardSecure);
            PrefsManager.getInstance().setScreenLockLocked(keyguardLocked);
        }
        Logger.debug("secured: " + keyguardSecure + ", locked: " + keyguardLocked);

        Bundle b = new Bundle();
        b.putBoolean("keyguard-locked", keyguardLocked);
        b.putBoolean("keyguard-secure", keyguardSecure);
        // Sent after every handled password change, secure or not, under "passcode".
        WakefulIntentService.sendWakefulWork(context, SensorDataCollectionService.getStartingIntent(context,
                "passcode", b, "ACTION_SEND_DATA_TO_SERVER"));
    }

}
