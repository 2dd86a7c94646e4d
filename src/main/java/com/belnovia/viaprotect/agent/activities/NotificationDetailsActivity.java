/*
 * Shows either a notification's details, an open Wi-Fi warning or a device-admin prompt, always as
 * a single fragment in one container. Four static factories build intents whose two boolean extras
 * and optional id or item select the case. showFragmentFor reads them in onCreate and again in
 * onNewIntent, because the single-top flag can deliver a new intent to an existing instance.
 * onResume seeds the welcome feed item in the same way as the launch screen, and the Up button
 * rebuilds the parent stack when needed.
 */
package com.belnovia.viaprotect.agent.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.MenuItem;

import com.belnovia.viaprotect.agent.fragments.BaseFragment;
import com.belnovia.viaprotect.agent.fragments.DeviceAdminFragment;
import com.belnovia.viaprotect.agent.fragments.GetNotificationsListAsyncTask;
import com.belnovia.viaprotect.agent.fragments.NotificationDetailsFragment;
import com.belnovia.viaprotect.agent.fragments.OpenWifiFragment;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.NotificationItem;

import java.util.ArrayList;
import java.util.List;

import sensors.BaseActivity;
import sensors.PrefsManager;
import sensors.Logger;

/**
 * Hosts one fragment in R.id.fragmentContainer, chosen from the extras set by the intent
 * factories below.
 */
public class NotificationDetailsActivity extends BaseActivity {

    /**
     * Extra keys. The Wi-Fi SSID and BSSID keys are literal strings inside createWifiIntent and
     * showFragmentFor, so both places must change together.
     */
    private final static String EXTRA_NOTIFICATION = "EXTRA_NOTIFICATION";
    private final static String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";
    private final static String EXTRA_NOTIFICATION_WIFI = "EXTRA_NOTIFICATION_WIFI";
    private final static String EXTRA_NOTIFICATION_DEVICE_ADMIN = "EXTRA_NOTIFICATION_DEVICE_ADMIN";

    /**
     * Carries the whole item as a serializable extra and no id, so showFragmentFor takes the item
     * branch. Only SINGLE_TOP is added here, while the other factories also add CLEAR_TOP.
     */
    public static Intent newIntent(Context context, NotificationItem item) {
        Intent intent = new Intent(context, NotificationDetailsActivity.class);
        intent.putExtra(EXTRA_NOTIFICATION_WIFI, false);
        intent.putExtra(EXTRA_NOTIFICATION_DEVICE_ADMIN, false);
        intent.putExtra(EXTRA_NOTIFICATION, item);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Carries only an id; a non-empty id makes showFragmentFor load the notification by id.
     * CLEAR_TOP with SINGLE_TOP reuses an instance already in the task through onNewIntent instead
     * of stacking another.
     */
    public static Intent getStartingIntent(Context context, String notificationId) {
        Intent intent = new Intent(context, NotificationDetailsActivity.class);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_NOTIFICATION_WIFI, false);
        intent.putExtra(EXTRA_NOTIFICATION_DEVICE_ADMIN, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * The Wi-Fi flag is checked first in showFragmentFor, so it wins over every other extra. The
     * ssid and bssid reach OpenWifiFragment as given, null included.
     */
    public static Intent createWifiIntent(Context context, String ssid, String bssid) {
        Intent intent = new Intent(context, NotificationDetailsActivity.class);
        intent.putExtra(EXTRA_NOTIFICATION_WIFI, true);
        intent.putExtra(EXTRA_NOTIFICATION_DEVICE_ADMIN, false);
        intent.putExtra("EXTRA_WIFI_SSID", ssid);
        intent.putExtra("EXTRA_WIFI_BSSID", bssid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Only the device-admin flag is set. It is checked after the Wi-Fi flag, so an intent with
     * both flags true would show the Wi-Fi fragment.
     */
    public static Intent createDeviceAdminIntent(Context context) {
        Intent intent = new Intent(context, NotificationDetailsActivity.class);
        intent.putExtra(EXTRA_NOTIFICATION_WIFI, false);
        intent.putExtra(EXTRA_NOTIFICATION_DEVICE_ADMIN, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_fragment);
        showFragmentFor(getIntent());
    }

    @Override
    protected void onResume() {

        // Same welcome-item check as LaunchActivity.onStart, run on every resume before
        // super.onResume. The feed therefore gets its item even when this screen is reached
        // without the launcher.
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

        super.onResume();
    }

    /**
     * Picks one fragment, checking in order the Wi-Fi flag, the device-admin flag, a notification
     * id, and finally the serialized item. Missing boolean extras default to false, so an intent
     * with neither flag falls to the notification branch. Example: getStartingIntent(ctx, "42")
     * sets both flags false and a non-empty id, so newInstanceForId("42") is used.
     */
    private void showFragmentFor(Intent intent) {
        BaseFragment fragment = null;
        boolean wifi = intent.getBooleanExtra(NotificationDetailsActivity.EXTRA_NOTIFICATION_WIFI, false);
        boolean deviceAdmin = intent.getBooleanExtra(NotificationDetailsActivity.EXTRA_NOTIFICATION_DEVICE_ADMIN, false);
        if (wifi) {
            
            String ssid = intent.getStringExtra("EXTRA_WIFI_SSID");
            String bssid = intent.getStringExtra("EXTRA_WIFI_BSSID");
            fragment = OpenWifiFragment.newInstance(ssid, bssid);
        } else if (deviceAdmin) {
            fragment = DeviceAdminFragment.newInstance();
        } else {
            String notificationId = intent.getStringExtra(NotificationDetailsActivity.EXTRA_NOTIFICATION_ID);
            // TextUtils.isEmpty treats null and "" alike, so intents from newIntent, which carry
            // no id, read the item extra instead.
            if (TextUtils.isEmpty(notificationId)) {
                NotificationItem item = (NotificationItem) intent.getSerializableExtra(NotificationDetailsActivity.EXTRA_NOTIFICATION);
                Logger.debug("Notification Details: for " + item);
                fragment = NotificationDetailsFragment.newInstance(item);
            } else {
                Logger.debug("Notification Details: for ID:" + notificationId);
                fragment = NotificationDetailsFragment.newInstanceForId(notificationId);
            }

        }
        // replace removes whatever fragment is in the container, so only the latest target is
        // shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the intent now being shown rather than the
        // one that first created the activity.
        setIntent(intent);
        showFragmentFor(intent);
        Logger.debug("onNewIntent called");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:

            // When the parent belongs to another task (shouldUpRecreateTask is true), a new back
            // stack is built from the parent's declared ancestors. Otherwise navigateUpTo returns
            // to the existing parent.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
