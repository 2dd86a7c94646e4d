/*
 * Runs the background services end to end against a shared backend. collect() runs a collection
 * intent on a worker thread while idling the main looper. queued() counts the rows waiting in the
 * artifact table. upload() and pass() run upload intents directly on fresh service instances. The
 * network, alarms and started services are set or read through Robolectric shadows, so each test
 * advances the schedule itself by firing alarms or sending broadcasts.
 */
package com.belnovia.viaprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.belnovia.viaprotect.model.reponse.SensorConfigResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import sensors.ActionManager;
import sensors.AppEnvironment;
import sensors.AppsInstalledSensor;
import sensors.AppEvents;
import sensors.ArtifactContract;
import sensors.EventDispatcher;
import sensors.PrefsManager;
import sensors.SensorTypes;
import sensors.StandInBackend;
import sensors.TestEnv;

/** Collection, upload queue, config download, alarms and receivers against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackgroundJobsTest {

    /**
     * One backend serves the whole class and its artifact list keeps growing, so tests compare
     * against counts taken before they act.
     */
    private static StandInBackend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        if (backend == null) {
            backend = TestEnv.startBackend(new File("stubs/backend-data"));
        }
        // Registers a guest device against the running backend; every test then starts on
        // connected Wi-Fi.
        TestEnv.registerGuest();
        network(ConnectivityManager.TYPE_WIFI);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        backend = null;
    }

    private void network(int type) {
        // A negative type means no network, so the active network info becomes null; any other
        // type gives a connected network of that type.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the intent as the collection service does; its task reports on the main looper. */
    private void collect(final Intent intent) throws Exception {
        final SensorDataCollectionService service = Robolectric.buildService(SensorDataCollectionService.class).create().get();
        // The work runs on its own thread while this thread keeps idling the main looper, where
        // the sensor task reports.
        Thread worker = new Thread(() -> service.doWakefulWork(intent));
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        // A last idle delivers whatever the worker posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One upload run, followed by the runs it chains. */
    private void upload(boolean force) {
        // Clears the record of started services, so only intents chained by this run are handled
        // below.
        shadowOf(app).clearStartedServices();
        UploadService service = pass(force);
        // Each chained intent runs on the same instance, one after another, until no further
        // service was started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            service.doWakefulWork(i);
        }
    }

    /** A new UploadService instance handles one intent, as after the previous run stopped. */
    private UploadService pass(boolean force) {
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        service.doWakefulWork(UploadService.getStartingIntent(app, force));
        return service;
    }

    private int queued() {
        // The projection is a count(*) alias, so the single result row holds the count in column
        // 0.
        Cursor c = app.getContentResolver().query(ArtifactContract.CONTENT_URI, new String[]{"count(*) AS count"}, null, null, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void everySensorQueuesAnEncryptedArtifactThatTheUploadDelivers() throws Exception {
        // Artifacts from earlier tests remain, so only the entries after this count are checked.
        int before = backend.artifacts().size();
        for (String id : SensorTypes.ALL) {
            collect(SensorDataCollectionService.getStartingIntent(app, id, null, "ACTION_FORCE_SEND_DATA_TO_SERVER"));
        }
        assertEquals(SensorTypes.ALL.size(), queued());
        // The first service started is an upload with the force flag set.
        Intent next = shadowOf(app).getNextStartedService();
        assertTrue(next.getBooleanExtra(UploadService.EXTRA_FORCE, false));

        upload(true);
        assertEquals(0, queued());
        List<String> sent = backend.artifacts().subList(before, backend.artifacts().size());
        // The last two ids, insecureWifi and passcode, arrive as localEvent entries. The other
        // four keep their sensor id as the name, in collection order.
        String[] names = {"appsInstalled", "deviceInfo", "deviceStarted", "netstat", "localEvent", "localEvent"};
        assertEquals(names.length, sent.size());
        for (int i = 0; i < names.length; i++) {
            assertTrue(sent.get(i), sent.get(i).contains("\"name\":\"" + names[i] + "\""));
        }
        assertTrue(sent.get(3).contains("\"protocal\":\"tcp")); // the stand-in's listening socket
        // A successful upload records when it happened.
        assertTrue(PrefsManager.getInstance().getUploadDataLastUploaded() > 0);
    }

    @Test
    public void offlineUploadWaitsForItsRetryWithGrowingBackoffAndResumesOnline() throws Exception {
        collect(SensorDataCollectionService.getStartingIntent(app, "deviceStarted", null, "ACTION_SEND_DATA_TO_SERVER"));
        network(-1);
        pass(false);
        // The first offline pass sets an alarm 10 to under 30 s ahead and stores 40000 ms as the
        // backoff.
        long delay = alarms().peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(delay >= 10000 && delay < 30000);
        assertEquals(40000, AppEnvironment.getInstance().getPrefs().getInt("PREF_UPLOAD_DATA_BACKOFF_MS", 0));

        // A second pass before the retry time keeps the single alarm and leaves the backoff at
        // 40000.
        pass(false);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(40000, AppEnvironment.getInstance().getPrefs().getInt("PREF_UPLOAD_DATA_BACKOFF_MS", 0));

        // The device slept through the retry time: the next pass backs off twice as long.
        CountDownLatch reloaded = new CountDownLatch(1);
        // An empty task on the serial executor completes only after the tasks queued before it
        // there. Awaiting it makes sure those tasks are done before the retry time is changed.
        AsyncTask.SERIAL_EXECUTOR.execute(reloaded::countDown);
        reloaded.await();
        // Moving the retry time into the past makes the next pass treat the retry as missed.
        PrefsManager.getInstance().setNextRetryTime(System.currentTimeMillis() - 1);
        pass(false);
        delay = alarms().peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(delay >= 20000 && delay < 60000);
        // The row is still queued after three offline passes.
        assertEquals(1, queued());

        UploadService started = Robolectric.buildService(UploadService.class).create().get();
        started.onStart(new Intent(app, UploadService.class), 1);
        // onStart hands its intent to the service's worker thread: that pass ends (offline) first.
        Field worker = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        CountDownLatch passed = new CountDownLatch(1);
        new android.os.Handler((Looper) worker.get(started)).post(passed::countDown);
        passed.await();
        network(ConnectivityManager.TYPE_WIFI);
        shadowOf(app).clearStartedServices();
        // Once the main looper is idled, the connectivity broadcast must have started
        // UploadService.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent resumed = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), resumed.getComponent().getClassName());
        // With Wi-Fi back, the chained upload drains the queue.
        upload(false);
        assertEquals(0, queued());
    }

    @Test
    public void uploadWaitsForWifiWhenTheConfigForbidsMobileData() throws Exception {
        // Downloads the backend's config first; in this test, that config forbids uploads over
        // mobile data.
        Robolectric.buildService(SensorDownloadService.class).create().get().doWakefulWork(SensorDownloadService.getStartingIntent(app, false, false));
        collect(SensorDataCollectionService.getStartingIntent(app, "deviceStarted", null, "ACTION_SEND_DATA_TO_SERVER"));
        network(ConnectivityManager.TYPE_MOBILE);
        // Over mobile data the row stays queued.
        upload(false);
        assertEquals(1, queued());
        network(ConnectivityManager.TYPE_WIFI);
        upload(false);
        assertEquals(0, queued());
    }

    @Test
    public void packageInstallIsRecordedAndReportedByAppsInstalled() throws Exception {
        Intent appsInstalled = SensorDataCollectionService.getStartingIntent(app, "appsInstalled", null, "ACTION_SEND_DATA_TO_SERVER");
        collect(appsInstalled);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // sourceDir points to a real 2048-byte file.
        info.applicationInfo.sourceDir = File.createTempFile("installed", ".apk").getPath();
        try (FileOutputStream apk = new FileOutputStream(info.applicationInfo.sourceDir)) {
            apk.write(new byte[2048]);
        }
        // Installs only in the shadow package manager, which sends no broadcast.
        shadowOf(app.getPackageManager()).installPackage(info);
        // a package added and uninstalled again before the sensor runs: the changes after it still apply
        ActionManager.getInstance(app).addAction(Intent.ACTION_PACKAGE_ADDED, "com.example.gone");
        // Robolectric registers manifest receivers with their actions only, so a broadcast with data
        // reaches none of them: the receiver declared for the action gets the intent directly.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED))) {
            // Each receiver gets an intent whose data is the installed package's URI.
            receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
        }
        List<ActionManager.IntentAction> pending = new ArrayList<ActionManager.IntentAction>();
        ActionManager.getInstance(app).getPendingActions(pending);
        // The newest pending action names the installed package.
        assertEquals(info.packageName, pending.get(pending.size() - 1).packageName);

        collect(appsInstalled);
        upload(true);
        String reported = backend.artifacts().get(backend.artifacts().size() - 1);
        // After the next collection and forced upload, the report includes the installed package.
        assertTrue(reported.contains("\"package-name\":\"com.example.installed\""));

        // run with a package-name extra: the pending removal is applied and the list reported
        ActionManager.getInstance(app).addAction(Intent.ACTION_PACKAGE_REMOVED, info.packageName);
        Bundle extras = new Bundle();
        extras.putString(AppsInstalledSensor.EXTRA_PACKAGE_NAME, info.packageName);
        collect(SensorDataCollectionService.getStartingIntent(app, "appsInstalled", extras, "ACTION_SEND_DATA_TO_SERVER"));
        upload(true);
        reported = backend.artifacts().get(backend.artifacts().size() - 1);
        // The report still has the app's own package but no longer the removed one.
        assertTrue(reported.contains("\"package-name\":\"" + app.getPackageName() + "\""));
        assertFalse(reported.contains("com.example.installed"));
    }

    /**
     * Event subscriber that keeps the config carried by the latest ConfigUpdated event.
     */
    public static class ConfigListener {
        SensorConfigResponse config;

        public void onEvent(AppEvents.ConfigUpdated event) {
            config = event.config;
        }
    }

    @Test
    public void configDownloadStoresTheConfigAndSetsOneAlarmPerSensorThatRunsIt() throws Exception {
        ConfigListener listener = new ConfigListener();
        EventDispatcher.getInstance().register(listener);
        // Cleared so that only the services started by the download are read below.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(SensorDownloadService.class).create().get().doWakefulWork(SensorDownloadService.getStartingIntent(app, true, false));
        // Idling delivers the ConfigUpdated event before the listener is removed.
        shadowOf(Looper.getMainLooper()).idle();
        EventDispatcher.getInstance().unregister(listener);

        assertEquals("org-stand-in", listener.config.getOrgId());
        assertEquals("org-stand-in", PrefsManager.getInstance().getSensorConfig().getOrgId());
        assertTrue(PrefsManager.getInstance().getSensorConfigLastDownloaded() > 0);
        assertEquals(3600, PrefsManager.getInstance().getBatching().getFrequency());
        assertEquals(Arrays.asList("appsInstalled", "deviceInfo", "netstat"), PrefsManager.getInstance().getRepeatingSensorIds());
        // The download starts collection once each for appsInstalled and then deviceInfo, and for
        // nothing else.
        assertEquals("appsInstalled", shadowOf(app).getNextStartedService().getStringExtra(SensorDataCollectionService.EXTRA_SENSOR_ID));
        assertEquals("deviceInfo", shadowOf(app).getNextStartedService().getStringExtra(SensorDataCollectionService.EXTRA_SENSOR_ID));
        assertEquals(null, shadowOf(app).getNextStartedService());

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // One repeating alarm per repeating sensor id.
        assertEquals(3, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm deviceInfo = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // 43200 s is 12 hours; the alarm with that interval is the deviceInfo one.
            if (alarm.getIntervalMs() == 43200 * 1000L) deviceInfo = alarm;
        }
        alarms().fireAlarm(deviceInfo);
        Intent fired = shadowOf(app).getNextStartedService();
        assertEquals("deviceInfo", fired.getStringExtra(SensorDataCollectionService.EXTRA_SENSOR_ID));
        // Firing it starts a deviceInfo collection, which queues one row.
        collect(fired);
        assertEquals(1, queued());
    }

    @Test
    public void bootRunsDeviceStartedAndSetsTheAlarmsAgain() throws Exception {
        // A first download sets the alarms, and all of them are then cancelled, so the boot path
        // has to set them again.
        Robolectric.buildService(SensorDownloadService.class).create().get().doWakefulWork(SensorDownloadService.getStartingIntent(app, false, false));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot broadcast first starts a collection, which queues one row.
        collect(shadowOf(app).getNextStartedService());
        assertEquals(1, queued());
        // The next started service is the config download, and running it sets four alarms.
        Robolectric.buildService(SensorDownloadService.class).create().get().doWakefulWork(shadowOf(app).getNextStartedService());
        assertEquals(4, alarms().getScheduledAlarms().size());

        ShadowAlarmManager.ScheduledAlarm download = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Of the four alarms, the download alarm is the only one whose PendingIntent sends a
            // broadcast.
            if (shadowOf(alarm.operation).isBroadcastIntent()) download = alarm;
        }
        shadowOf(app).clearStartedServices();
        alarms().fireAlarm(download);
        // Idling delivers the fired broadcast, whose receiver starts SensorDownloadService.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SensorDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
