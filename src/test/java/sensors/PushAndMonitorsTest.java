/*
 * Tests how a registered device reacts to pushes, Wi-Fi changes, device-admin broadcasts, settings
 * changes and screen views, using StandInBackend for server calls. A push is sent as a real
 * broadcast, and the service intent that the receiver starts is then handed to a
 * GcmRegisterService built by hand, because Robolectric records started services without running
 * them. Services are checked by draining the application's started-service queue, notifications
 * through the shadow NotificationManager, and app bus events through the onEvent handlers that
 * fill the events list. The backend is shared by all tests in the class, and each test
 * re-registers a guest.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.belnovia.viaprotect.admin.VPDeviceAdminReceiver;
import com.belnovia.viaprotect.agent.ViaProtectAgentApplication;
import com.belnovia.viaprotect.agent.WifiBroadcastReceiver;
import com.belnovia.viaprotect.agent.activities.LaunchActivity;
import com.belnovia.viaprotect.agent.fragments.GetNotificationsListAsyncTask;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.service.SensorDataCollectionService;
import com.belnovia.viaprotect.service.SensorDownloadService;
import com.belnovia.viaprotect.service.UploadService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Pushes, the Wi-Fi monitor, the device-admin receiver, the settings observer and analytics, registered, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class PushAndMonitorsTest {

    /**
     * Created on the first setUp and reused by the later tests of this class; stopBackend stops it
     * and sets it back to null after the last test.
     */
    private static StandInBackend backend;
    private Application app;
    /**
     * Filled by the onEvent handlers while this instance is registered on the bus; tests clear it
     * just before the step whose events they count.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Reset runs first so that registerGuest works on a clean state, and the backend must
        // already exist when the guest registers against it.
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        if (backend == null) {
            backend = TestEnv.startBackend(new File("stubs/backend-data"));
        }
        TestEnv.registerGuest();
        // Registering this instance lets its onEvent handlers collect events. tearDown unregisters
        // it, so a finished test's instance no longer receives events from the next test.
        EventBus.getInstance().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(this);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        backend = null;
    }

    /**
     * Both handlers only append to events; the tests then check the list's size and the type of
     * its entries.
     */
    public void onEvent(AppEvents.AlertDeleted event) {
        events.add(event);
    }

    public void onEvent(AppEvents.ScoreRefreshed event) {
        events.add(event);
    }

    /**
     * Advances the main looper by ms of simulated time and runs what falls due; idle(0) runs only
     * what is already queued, such as a pending broadcast delivery.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next started service of that class; the ones started before it are passed over. */
    private Intent started(Class<?> cls) {
        // Consumes the started-service queue: services of other classes are taken off and lost,
        // and null is returned once the queue is empty. Example: with [UploadService,
        // SensorDataCollectionService] queued, started(SensorDataCollectionService.class) discards
        // the upload intent first.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    /** A GCM message as the system delivers it, then the work the receiver handed on. */
    private GcmRegisterService push(String... extras) {
        // Cleared first, so started() finds only services started because of this message.
        shadowOf(app).clearStartedServices();
        // The receive action plus the app's package as the category makes it match the manifest's
        // push receiver. Extras come in key/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException at extras[i + 1].
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(message);
        // Delivers the queued broadcast, so the receiver has started its service before the
        // service queue is read.
        idle(0);
        // The service is built separately and given the intent the receiver started; if the
        // receiver started none, started() returns null and that null is what doWakefulWork
        // receives.
        GcmRegisterService service = Robolectric.buildService(GcmRegisterService.class).create().get();
        service.doWakefulWork(started(GcmRegisterService.class));
        return service;
    }

    private String text(int notificationId) {
        // Returns null when no notification with that id is posted, which is how the hidden-alert
        // case is checked.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(notificationId);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void startRegistersWithGcmAndTheBackendKeepsTheToken() {
        // onCreate is run again by hand with the service queue cleared, so the GcmRegisterService
        // intent it starts can be found and run; the token it obtains is expected both in prefs
        // under PREF_GCM_REG_ID and in the backend's token list.
        shadowOf(app).clearStartedServices();
        ((ViaProtectAgentApplication) app).onCreate();
        Robolectric.buildService(GcmRegisterService.class).create().get().doWakefulWork(started(GcmRegisterService.class));
        String regId = PrefsManager.getInstance().getStringOrNull("PREF_GCM_REG_ID");
        assertNotNull(regId);
        assertTrue(backend.tokens().contains(regId));
    }

    @Test
    public void pushesNotifyOrStartTheirWork() {
        // Alert and vulnerability pushes both notify under id 1001. cancelAll empties the tray so
        // that the hidden alert is seen as absent, while the vulnerability push is expected to
        // notify even with PREF_HIDE_NOTIFICATIONS set.
        push("type", "alert", "id", "n-1", "message", "Patch now");
        assertEquals("Patch now", text(1001));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        PrefsManager.getInstance().putBoolean("PREF_HIDE_NOTIFICATIONS", true);
        push("type", "alert", "id", "n-2", "message", "Hidden");
        assertNull(text(1001));
        push("type", "vulnerability", "id", "n-3", "subject", "Old browser");
        assertEquals("Old browser", text(1001));

        // Work pushes start services instead of notifying: sync starts a forced upload,
        // config-update starts a sensor download, and sensor starts a collection of the named
        // sensor with the force-send action.
        push("type", "sync");
        assertTrue(started(UploadService.class).getBooleanExtra(UploadService.EXTRA_FORCE, false));
        push("type", "config-update");
        assertNotNull(started(SensorDownloadService.class));
        push("type", "sensor", "id", "deviceInfo");
        Intent collect = started(SensorDataCollectionService.class);
        assertEquals("deviceInfo", collect.getStringExtra(SensorDataCollectionService.EXTRA_SENSOR_ID));
        assertEquals("ACTION_FORCE_SEND_DATA_TO_SERVER", collect.getStringExtra(SensorDataCollectionService.EXTRA_ACTION));
    }

    @Test
    public void lockNeedsAdminToneStopsAfterTenSecondsDeleteRemovesTheFeedItem() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Without an active device admin, the lock push leaves the keyguard unlocked; once the
        // receiver is set as active admin, the same push locks it.
        push("type", "lock");
        assertFalse(keyguard.isKeyguardLocked());
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, VPDeviceAdminReceiver.class));
        push("type", "lock");
        assertTrue(keyguard.isKeyguardLocked());

        // Every media source reports 2000 ms and no preparation delay. The tone is still expected
        // to play at 9000 ms and to reach END once 10000 ms have passed, so the stop is tied to
        // the elapsed ten seconds and not to the media's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        GcmRegisterService tone = push("type", "tone");
        assertTrue(tone.player.isPlaying());
        assertEquals(app.getString(R.string.notification_tone_title), text(0));
        idle(9000);
        assertTrue(tone.player.isPlaying());
        idle(1000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone.player).getState());

        // Loads the feed from the backend and waits for it with get(); idle(0) then runs the
        // posted results, so item n-1001 is stored before it is deleted, and the events clear
        // drops anything the load posted.
        new GetNotificationsListAsyncTask(null).execute().get();
        idle(0);
        events.clear();
        push("type", "action", "action", "delete", "id", "n-1001");
        // The selection matches the feed row by its uid column, so a count of 0 means the delete
        // push removed that stored item.
        Cursor feed = app.getContentResolver().query(SecurityFeedContract.CONTENT_URI, null, "uid=?", new String[]{"n-1001"}, null);
        assertEquals(0, feed.getCount());
        feed.close();
        // The delete push is expected to post exactly one bus event, and it must be AlertDeleted.
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof AppEvents.AlertDeleted);
    }

    /**
     * Removes every configured network first, so the new network is the only one marked CURRENT.
     * WPA_PSK versus NONE key management decides whether the connection counts as secure, and the
     * connected Wi-Fi NetworkInfo broadcast then triggers the monitor.
     */
    private void connect(String ssid, boolean wpa) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration old : wifi.getConfiguredNetworks()) {
            wifi.removeNetwork(old.networkId);
        }
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = ssid;
        network.status = WifiConfiguration.Status.CURRENT;
        network.allowedKeyManagement.set(wpa ? WifiConfiguration.KeyMgmt.WPA_PSK : WifiConfiguration.KeyMgmt.NONE);
        wifi.addNetwork(network);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        idle(0);
    }

    /**
     * Returns null when no collection service was started; otherwise it requires the insecureWifi
     * sensor and returns "status ssid" from the params bundle, for example "insecure \"Cafe\"".
     */
    private String wifiEvent() {
        Intent i = started(SensorDataCollectionService.class);
        if (i == null) {
            return null;
        }
        assertEquals("insecureWifi", i.getStringExtra(SensorDataCollectionService.EXTRA_SENSOR_ID));
        Bundle params = i.getBundleExtra(SensorDataCollectionService.EXTRA_PARAMS);
        return params.getString("status") + " " + params.getString("ssid");
    }

    @Test
    public void openWifiNotifiesAndReportsUnlessTrustedAndASecureOneAfterReportsSecure() {
        // First run of this version on a registered device: the start enables the receiver. (This test's app
        // started with the last test's registration still in memory, so it is disabled again first.)
        ComponentName receiver = new ComponentName(app, WifiBroadcastReceiver.class);
        // Disabling the receiver and removing the stored version code makes this onCreate run as
        // the first run of the version, which is expected to enable the receiver again.
        ComponentToggle.disable(app, WifiBroadcastReceiver.class);
        PrefsManager.getInstance().remove("PREF_APP_VERSION_CODE");
        ((ViaProtectAgentApplication) app).onCreate();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        // The trusted hotspot's SSID includes the quotes, because the connected network's SSID is
        // compared in the same quoted form.
        app.getContentResolver().insert(WifiHotspotContract.CONTENT_URI, new WifiHotspotValuesBuilder().setSsid("\"Lobby\"").getValues());
        shadowOf(app).clearStartedServices();

        connect("\"Lobby\"", false);
        // The trusted open network produces neither a report nor a notification; the untrusted
        // open network produces one of each; the WPA network reports secure. The test expects two
        // bus events in total by the end of this sequence.
        assertNull(wifiEvent());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        connect("\"Cafe\"", false);
        assertEquals("insecure \"Cafe\"", wifiEvent());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        connect("\"Home\"", true);
        assertEquals("secure \"Home\"", wifiEvent());
        assertEquals(2, events.size());
    }

    @Test
    public void deviceAdminEnabledDisabledAndPasswordChange() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // With the keyguard marked secure, the admin-enabled broadcast is expected to store
        // PREF_SCREEN_LOCK_STATUS_SECURE as true. Each getBoolean default is the opposite of the
        // expected value, so a missing key fails the assert.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        idle(0);
        assertTrue(AppEnvironment.getInstance().getPrefs().getBoolean("PREF_SCREEN_LOCK_STATUS_SECURE", false));
        // The receiver's answer to a disable request is the deactivation explanation string, which
        // the system shows to the user before disabling.
        assertEquals(app.getString(R.string.settings_device_admin_deactivate_explaination),
                new VPDeviceAdminReceiver().onDisableRequested(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)));
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        idle(0);
        assertFalse(AppEnvironment.getInstance().getPrefs().getBoolean("PREF_SCREEN_LOCK_STATUS_SECURE", true));

        // The keyguard is insecure now, and the started services are cleared, so the
        // password-change broadcast's notification and passcode report reflect that state alone.
        shadowOf(keyguard).setIsKeyguardSecure(false);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        // One simulated second is given so any delayed work posted by the receiver also runs
        // before the notification and service are read.
        idle(1000);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(app.getString(R.string.notification_device_admin_msg), shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent passcode = started(SensorDataCollectionService.class);
        assertEquals("passcode", passcode.getStringExtra(SensorDataCollectionService.EXTRA_SENSOR_ID));
        // The default of true makes a missing keyguard-secure param fail the assert, as well as a
        // value of true.
        assertFalse(passcode.getBundleExtra(SensorDataCollectionService.EXTRA_PARAMS).getBoolean("keyguard-secure", true));
    }

    /**
     * Returns the intent the activity started, taken off its shadow's queue; later calls on the
     * same activity return the next one.
     */
    private static Intent opened(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void unknownSourcesOrAdbChangesRefreshTheScore() {
        // The main screen is started with the intent that the launch screen produced, as on a
        // device start; the events from that start are then cleared.
        Robolectric.buildActivity(NavDrawerActivity.class, opened(Robolectric.buildActivity(LaunchActivity.class).setup().get())).setup();
        events.clear();
        // Robolectric's Settings store the value without notifying; the system notifies the setting's URI.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        // The value is written through Settings.Secure, but the notification is sent on the Global
        // URI for the same name.
        app.getContentResolver().notifyChange(Settings.Global.getUriFor(Settings.Global.INSTALL_NON_MARKET_APPS), null);
        idle(0);
        assertEquals(1, events.size());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        app.getContentResolver().notifyChange(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), null);
        idle(0);
        assertEquals(2, events.size());
        // A second notification with the ADB value unchanged adds no event, so the observer is
        // expected to react only when the value changes.
        app.getContentResolver().notifyChange(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), null);
        idle(0);
        assertEquals(2, events.size());
    }

    @Test
    public void screenViewsAndEventsReachTheTracker() {
        NavDrawerActivity nav = Robolectric.buildActivity(NavDrawerActivity.class,
                opened(Robolectric.buildActivity(LaunchActivity.class).setup().get())).setup().get();
        // The first tracker hit is expected to be the screen view of the main screen under its
        // title, and the last to be the About menu event with category, action and label "Home",
        // "View", "About".
        assertTrue(shadowOf(nav).clickMenuItem(R.id.menu_about));
        List<Map<String, String>> hits = ViaProtectAgentApplication.getInstance().getTracker().getHits();
        assertEquals("screenview", hits.get(0).get("type"));
        assertEquals(nav.getTitle().toString(), hits.get(0).get("screenName"));
        Map<String, String> about = hits.get(hits.size() - 1);
        assertEquals("Home View About", about.get("category") + " " + about.get("action") + " " + about.get("label"));
    }
}
