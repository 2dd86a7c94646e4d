/*
 * Routes the app at start. On start it makes sure the security feed holds a welcome item, then
 * decides from the Wi-Fi state whether the welcome screen should be skipped. It then opens either
 * the navigation drawer or the welcome screen and finishes itself. The skip decision is written to
 * PrefsManager before it is read back, so the stored flag, not a local value, picks the target.
 */
package com.belnovia.viaprotect.agent.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;

import com.belnovia.viaprotect.agent.fragments.GetNotificationsListAsyncTask;
import com.belnovia.viaprotect.model.NotificationItem;

import java.util.ArrayList;
import java.util.List;

import sensors.ActionBarHost;
import sensors.AuditLog;
import sensors.NavDrawerActivity;
import sensors.PrefsManager;
import sensors.Logger;
import sensors.UiUtils;

public class LaunchActivity extends ActionBarHost {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the audit log once per creation, before onStart does its work.
        AuditLog.init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Seeds the feed only once: when no welcome item exists, one is inserted and the feed
        // offset preference is set to 1 alongside that single item.
        if (!GetNotificationsListAsyncTask.hasWelcomeItem()) {
            NotificationItem welcome = GetNotificationsListAsyncTask.createWelcomeItem();
            List<NotificationItem> notifications = new ArrayList<NotificationItem>();
            notifications.add(welcome);
            GetNotificationsListAsyncTask.insertItems(this, notifications);
            PrefsManager.getInstance().putInt("PREF_SECURITY_FEED_OFFSET", 1);
            Logger.debug("Created and inserted welcome item for security feed");
        } else {
            Logger.debug("Welcome item alredy exists");
        }
        
        // getNetworkInfo can return null for a network type the device lacks, which the null check
        // below covers.
        final ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        // Without a connected Wi-Fi link the welcome screen is always skipped. When connected, it
        // is skipped only if UiUtils reports the device is near open Wi-Fi.
        if (wifiInfo != null && wifiInfo.isConnected()) {
            
            boolean isNearOpenWifi = UiUtils.isNearOpenWifi(getApplicationContext());
            
            PrefsManager.getInstance().setSkipWelcome(isNearOpenWifi);
        } else {
            PrefsManager.getInstance().setSkipWelcome(true);
        }
        // Reads back the flag just stored; WelcomeActivity checks the same flag again in its own
        // onCreate.
        if (PrefsManager.getInstance().shouldSkipWelcome()) {
            startActivityClearTop(NavDrawerActivity.class);
        } else {
            startActivityClearTop(WelcomeActivity.class);
        }
        // Finishing removes this launcher from the back stack, so Back does not return to it.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu for this activity
        return false;
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an instance already in the task comes to the front with the
     * activities above it cleared, instead of a second copy being stacked.
     */
    protected final void startActivityClearTop(Class<? extends Activity> class_name) {
        Intent intent = new Intent(LaunchActivity.this, class_name);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
