/*
 * Drives the app's screens under Robolectric against a local backend, checking views, started
 * intents, notifications and toasts. Each test resets process state and registers a guest, then
 * opens a screen either directly or from the launcher through the navigation drawer. Wakeful
 * services are run to completion on a worker thread while the main looper is pumped, so anything
 * they post back reaches the UI before the assertions. The backend is shared by all tests of the
 * class and stopped once after the last one. Drawer positions 2 and 3 lead to the sensors and
 * settings screens, as the assertions show.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.viaprotect.admin.VPDeviceAdminReceiver;
import com.belnovia.viaprotect.agent.activities.LaunchActivity;
import com.belnovia.viaprotect.agent.activities.NotificationDetailsActivity;
import com.belnovia.viaprotect.agent.fragments.SettingsFragment;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.reponse.SensorConfigResponse;
import com.belnovia.viaprotect.service.SensorDataCollectionService;
import com.belnovia.viaprotect.service.SensorDownloadService;
import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;


/** Sensors, sensor config, settings, open Wi-Fi and device-admin screens, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SensorsAndSettingsScreensTest {

    /**
     * Started by the first setUp and reused by later tests of the class, since statics survive
     * between them; the null check keeps a second server from being started on the same configured
     * port.
     */
    private static StandInBackend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Reset must come before registration: it drops the PrefsManager singleton and
        // re-initialises AppEnvironment, so the guest's keys land in fresh state rather than in
        // the previous test's.
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        if (backend == null) {
            backend = TestEnv.startBackend(new File("stubs/backend-data"));
        }
        // Every test starts as a newly registered guest, which needs the backend to be running
        // already.
        TestEnv.registerGuest();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        backend = null;
    }

    /**
     * Advances the main looper's clock by one second, running any posted or delayed work that
     * falls due within it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs a started wakeful service's work as its worker thread would, the main looper turning. */
    private static void runService(final Intent intent) throws Exception {
        // The service class is resolved from the intent's component, so any WakefulIntentService
        // subclass's starting intent works here; create() runs its onCreate before the work.
        Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).create().get();
        // doWakefulWork is looked up on WakefulIntentService and made accessible, so the call
        // works whatever its visibility in the subclass.
        final Method work = WakefulIntentService.class.getDeclaredMethod("doWakefulWork", Intent.class);
        work.setAccessible(true);
        // A one-element array lets the lambda hand back a failure, because captured locals must be
        // effectively final; the error is checked after the worker ends rather than lost on its
        // thread.
        final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                work.invoke(service, intent);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        worker.start();
        // The main looper is pumped while waiting so that work the service posts to the main
        // thread still runs; join(10) bounds each wait, so the loop rechecks about every 10 ms.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        // One more second of looper time delivers anything posted in the worker's last moments.
        idle();
        // Reflection wraps the service's exception in InvocationTargetException, so a non-null
        // value fails the test and shows that wrapped error.
        assertNull(failure[0]);
    }

    /** The stand-in's config stored, as registration's config download does. */
    private void downloadConfig() throws Exception {
        // Runs the download synchronously against the backend; the config it stores in
        // PrefsManager is what the sensors screen shows and what the sensors test serialises back.
        runService(SensorDownloadService.getStartingIntent(app, false, false));
    }

    /** Lets the drawer slide: frames drawn while the clock moves on. */
    private static void slide(Activity activity) {
        // A 1x1 bitmap is enough, because only the decor view's draw pass is needed, and that pass
        // is where DrawerLayout steps its settle animation through computeScroll.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Forty steps of 20 ms give the slide 800 ms of clock time, with a frame drawn after each
        // step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Launcher activity, then the main screen it opens, then the drawer entry at position. */
    private static NavDrawerActivity openFromDrawer(int position) {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // LaunchActivity forwards to NavDrawerActivity rather than showing it, so the started
        // intent is captured and used to build that activity with the same extras.
        Intent next = shadowOf(launch).getNextStartedActivity();
        // Checks that the launcher went to the drawer screen before any drawer position is tapped.
        assertEquals(NavDrawerActivity.class.getName(), next.getComponent().getClassName());
        return pick(Robolectric.buildActivity(NavDrawerActivity.class, next).setup().get(), position);
    }

    /** Opens the drawer of the main screen and taps its entry at position. */
    private static NavDrawerActivity pick(NavDrawerActivity main, int position) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.left_drawer));
        // The drawer must be open and its list laid out before the tap, so the slide runs first.
        slide(main);
        ListView nav = (ListView) main.findViewById(R.id.nav_list);
        // performItemClick needs a row view, so the adapter builds one for the position; the id
        // passed is the position too.
        nav.performItemClick(nav.getAdapter().getView(position, null, nav), position, position);
        // The second slide lets the drawer close and the chosen screen's fragment work run before
        // the caller looks at views.
        slide(main);
        return main;
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Returns null when the view or any ancestor is not visible, so tests can assert that a
        // label is hidden with assertNull.
        return view.isShown() ? view.getText().toString() : null;
    }

    private static ListView activeSensors(Activity activity) {
        // Scoped to the sensors container, since android.R.id.list is also the id of other lists
        // on this activity, such as the settings list.
        return (ListView) activity.findViewById(R.id.activeSensorsFragContainer).findViewById(android.R.id.list);
    }

    @Test
    public void sensorsScreenShowsTheStoredConfigAndFollowsANewOne() throws Exception {
        // The config must be stored before the screen opens; the expected values below come from
        // the backend's data: no cellular upload, batching with a period and a low-battery rule,
        // and three sensors with netstat last.
        downloadConfig();
        NavDrawerActivity main = openFromDrawer(2);

        assertEquals(main.getString(R.string.sensors_upload_cell_no_kay), text(main, R.id.SensorUploadLayoutTv));
        assertEquals(main.getString(R.string.sensors_upload_batching_enabled), text(main, R.id.SensorBatchingLb));
        // 3600000 ms is one hour, formatted with DurationFormatter so the expected text matches
        // whatever form the screen uses.
        assertEquals(main.getString(R.string.sensors_upload_batching_period, DurationFormatter.format(3600000L)), text(main, R.id.SensorBatchingTimeTv));
        assertEquals(main.getString(R.string.sensors_low_battery), text(main, R.id.SensorBatchingBatt));
        // Only checks that a download time is shown instead of the no-data text, since the actual
        // time depends on the clock.
        assertFalse(text(main, R.id.SensorLastDownloadedTV).endsWith(main.getString(R.string.sensors_config_last_downloaded_no_data)));
        assertEquals(3, activeSensors(main).getAdapter().getCount());
        assertEquals("netstat", activeSensors(main).getAdapter().getItem(2));

        // Settings, then Back: the sensors screen again, each active sensor listed once.
        pick(main, 3).onBackPressed();
        // After Back the container must still hold exactly one child and list three sensors,
        // showing the sensors fragment was restored rather than added a second time.
        slide(main);
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.activeSensorsFragContainer)).getChildCount());
        assertEquals(3, activeSensors(main).getAdapter().getCount());

        // The stored config is round-tripped through the app's own JSON so the copy has the same
        // shape; the text replaces turn cellular upload on and every enabled flag off, which
        // relies on compact output with no spaces around the colons.
        String json = AppEnvironment.getInstance().json().toJson(PrefsManager.getInstance().getSensorConfig())
                .replace("\"allowCellularData\":false", "\"allowCellularData\":true").replace("\"enabled\":true", "\"enabled\":false");
        SensorConfigResponse changed = AppEnvironment.getInstance().json().fromJson(json, SensorConfigResponse.class);
        // Keeping only the first sensor lets the list count prove the screen rebuilt from the new
        // config, falling from 3 to 1.
        changed.setSensors(changed.getSensors().subList(0, 1));
        // The open screen follows the ConfigUpdated event rather than the stored prefs, and the
        // assertions run with no looper idling, so the update must reach the views during this
        // post.
        EventBus.getInstance().post(new AppEvents.ConfigUpdated(System.currentTimeMillis(), changed));

        assertEquals(main.getString(R.string.sensors_upload_cell_ok), text(main, R.id.SensorUploadLayoutTv));
        assertEquals(main.getString(R.string.sensors_upload_batching_disabled), text(main, R.id.SensorBatchingLb));
        // With batching disabled the period and battery labels are hidden, which text() reports as
        // null.
        assertNull(text(main, R.id.SensorBatchingTimeTv));
        assertNull(text(main, R.id.SensorBatchingBatt));
        assertEquals(1, activeSensors(main).getAdapter().getCount());
    }

    @Test
    public void sensorConfigListsEachSensorWithItsIntervalAndALongPressRunsIt() throws Exception {
        downloadConfig();
        // Nothing in the code or resources starts this screen; it is declared and opened directly.
        SensorConfigActivity screen = Robolectric.buildActivity(SensorConfigActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Robolectric does not lay out ListView rows by itself; populateItems creates the child
        // views so that getChildCount and getChildAt see all three.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        View netstat = list.getChildAt(2);
        assertEquals("netstat", ((TextView) netstat.findViewById(R.id.sensorConfigItemId)).getText().toString());
        // netstat's interval shows as "15 mins", while the first sensor shows the run-once text
        // instead of a duration.
        assertEquals(screen.getString(R.string.sensor_config_interval, "15 mins"),
                ((TextView) netstat.findViewById(R.id.sensorConfigItemInterval)).getText().toString());
        assertEquals(screen.getString(R.string.sensor_config_interval_once),
                ((TextView) list.getChildAt(0).findViewById(R.id.sensorConfigItemInterval)).getText().toString());

        // Forgets services started during setup, so the next started service is the one from the
        // long press.
        shadowOf(app).clearStartedServices();
        // performLongClick returns true only when a listener consumed the long press.
        assertTrue(netstat.performLongClick());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SensorDataCollectionService.class.getName(), started.getComponent().getClassName());
        assertEquals("netstat", started.getStringExtra(SensorDataCollectionService.EXTRA_SENSOR_ID));
        // The toast names the sensor id that was passed in the service's extra.
        assertEquals(screen.getString(R.string.msg_sensor_config_manual_sensor_kick_off, "netstat"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Finds the row by preference key instead of by position, because the list's entries depend on
     * the environment, as the debug-only preference shows; the click goes through the list with a
     * null view and the matching index as both position and id.
     */
    private static void clickPreference(NavDrawerActivity main, String key) {
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A key that is not among the adapter's items fails the test and names the key.
        throw new AssertionError(key + " not shown");
    }

    private static android.preference.Preference preference(NavDrawerActivity main, String key) {
        // The settings fragment is found by the tag it is added under, its class name.
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        return settings.findPreference(key);
    }

    private void alertPush() throws Exception {
        // An alert push with an id and a message, built as the push extras the service reads.
        Intent push = new Intent(app, GcmRegisterService.class).putExtra("type", "alert").putExtra("id", "n-1").putExtra("message", "Alert");
        // Called directly on the test thread rather than through runService, so any notification
        // is posted before the method returns.
        Robolectric.buildService(GcmRegisterService.class).create().get().doWakefulWork(push);
    }

    @Test
    public void settingsShowQueueSizeHideNotificationsAndSwitchDeviceAdmin() throws Exception {
        // Each run with ACTION_SEND_DATA_TO_SERVER adds one item to the upload queue, as the
        // summaries "1 items " then "2 items " show; the trailing space is part of the expected
        // text.
        runService(SensorDataCollectionService.getStartingIntent(app, "deviceStarted", null, "ACTION_SEND_DATA_TO_SERVER"));
        NavDrawerActivity main = openFromDrawer(3);
        assertEquals("1 items ", preference(main, "PREF_UPLOAD_QUEUE_SIZE").getSummary().toString());
        runService(SensorDataCollectionService.getStartingIntent(app, "deviceStarted", null, "ACTION_SEND_DATA_TO_SERVER"));
        // The summary is read again without reopening the screen, so the open settings screen must
        // keep it up to date.
        assertEquals("2 items ", preference(main, "PREF_UPLOAD_QUEUE_SIZE").getSummary().toString());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alertPush();
        assertEquals(1, shadowOf(notifications).size());
        // Clears the first alert so the count after hiding notifications starts from zero.
        notifications.cancelAll();
        clickPreference(main, "PREF_HIDE_NOTIFICATIONS");
        // The click turns the stored flag, which defaults to false, on.
        assertTrue(PrefsManager.getInstance().getBoolean("PREF_HIDE_NOTIFICATIONS", false));
        alertPush();
        // With the flag set, the same alert posts no notification.
        assertEquals(0, shadowOf(notifications).size());

        ComponentName admin = new ComponentName(app, VPDeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Ticking the unchecked box asks the system to add the admin through an activity started
        // for a result.
        clickPreference(main, "PREF_DEVICE_ADMIN_ENABLED");
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // The policy manager is made to report the admin active before the result arrives, because
        // on return the checkbox follows the real admin state rather than the result code, as the
        // unchecked box after removal shows.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(((CheckBoxPreference) preference(main, "PREF_DEVICE_ADMIN_ENABLED")).isChecked());

        clickPreference(main, "PREF_DEVICE_ADMIN_ENABLED");
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Unticking instead opens the system's device-admin settings component.
        assertEquals("com.android.settings.DeviceAdminSettings", request.getComponent().getClassName());
        dpm.removeActiveAdmin(admin);
        // RESULT_OK is still delivered after the removal, yet the box ends unchecked because the
        // admin is no longer active.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertFalse(((CheckBoxPreference) preference(main, "PREF_DEVICE_ADMIN_ENABLED")).isChecked());
    }

    @Test
    public void simulateUploadErrorIsOfferedOnlyInADebugEnvironment() {
        // Tests run in the QA environment, where the debug-only preference is offered.
        assertEquals(DebugMode.Environment.QA, DebugMode.getInstance().getEnvironment());
        // A fresh screen is opened for each environment, so each check sees the preference list as
        // built under that environment.
        assertNotNull(preference(openFromDrawer(3), "PREF_SIMULATE_UPLOAD_ERROR"));
        DebugMode.getInstance().setEnvironmentName("live");
        try {
            assertNull(preference(openFromDrawer(3), "PREF_SIMULATE_UPLOAD_ERROR"));
        } finally {
            // Restores qa in finally, because DebugMode's state is shared with later tests that
            // expect QA.
            DebugMode.getInstance().setEnvironmentName("qa");
        }
    }

    @Test
    public void openWifiScreenOpensWifiSettingsOrTrustsTheHotspot() {
        Activity screen = Robolectric.buildActivity(NotificationDetailsActivity.class,
                NotificationDetailsActivity.createWifiIntent(app, "\"CafeFree\"", "00:11:22:33:44:55")).setup().get();
        assertEquals(screen.getString(R.string.public_wifi_network, "\"CafeFree\"", "00:11:22:33:44:55"), text(screen, R.id.openWifiInfoTextView));
        screen.findViewById(R.id.leftButton).performClick();
        // The left button opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // The right button trusts the hotspot: it finishes the screen and stores a row that a
        // query by the same quoted SSID finds once.
        screen.findViewById(R.id.rightButton).performClick();
        assertTrue(screen.isFinishing());
        WifiHotspotCursor trusted = new WifiHotspotQuery().whereSsid("\"CafeFree\"").query(app.getContentResolver());
        assertEquals(1, trusted.getCount());
        // Closes the cursor so it does not hold the query open once the count is read.
        trusted.close();
    }

    @Test
    public void deviceAdminScreenOpensSecuritySettings() {
        Activity screen = Robolectric.buildActivity(NotificationDetailsActivity.class, NotificationDetailsActivity.createDeviceAdminIntent(app)).setup().get();
        assertEquals(screen.getString(R.string.device_admin_info_msg), text(screen, R.id.openWifiInfoTextView));
        // The device-admin variant reuses the Wi-Fi screen's message view and hides the right
        // button, so only the settings action is left.
        assertEquals(View.GONE, screen.findViewById(R.id.rightButton).getVisibility());
        screen.findViewById(R.id.leftButton).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
