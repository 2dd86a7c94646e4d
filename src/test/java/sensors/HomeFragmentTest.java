/*
 * Boots the app from LaunchActivity as a registered guest and drives Home inside
 * NavDrawerActivity. It runs against a StandInBackend that serves a temporary copy of the stub
 * data. setUp registers anew for every test and hands the returned API key and server public key
 * to dE. runUntil advances the main looper's clock while real worker threads reach the backend,
 * and polls are counted from the backend's record of score requests. A test that rewrites the
 * copied data restores it in finally, so the next test sees the stock files.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovia.viaprotect.agent.activities.LaunchActivity;
import com.belnovia.viaprotect.agent.activities.NotificationsActivity;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.Device;
import com.belnovia.viaprotect.model.reponse.RegisterResponse;
import com.belnovia.viaprotect.model.request.RegisterAsGuestRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import o.dE;

/** Home, registered, against the stand-in backend (its data copied so a test can change it). */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private static File data;
    private static StandInBackend backend;
    /**
     * Kept so a test can pause and resume the main screen after start returns.
     */
    private static ActivityController<NavDrawerActivity> shell;

    @BeforeClass
    public static void copyData() throws Exception {
        // A fresh temporary directory, so edits to risk.json and reports.json never touch the
        // checked-in stubs.
        data = Files.createTempDirectory("home-backend").toFile();
        for (File f : new File("stubs/backend-data").listFiles()) {
            if (f.isFile()) {
                // REPLACE_EXISTING lets this method run again to undo a test's edits to the
                // copies.
                Files.copy(f.toPath(), new File(data, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        if (backend == null) {
            // The backend serves the temporary copy, so a file rewritten there takes effect on the
            // next request.
            backend = TestEnv.startBackend(data);
        }
        Device device = new Device();
        device.setManufacturer(Build.MANUFACTURER);
        device.setModel(Build.MODEL);
        device.setDeviceKey(dE.\u02ca().\u02cb());
        // Runs after TestEnv.reset() in every test, so each test starts registered as a guest.
        RegisterResponse reply = ApiClient.getInstance().send(new RegisterAsGuestRequest(device), RegisterResponse.class);
        // DeviceCryptoTest shows that this call leaves an APK key id in PrefsManager.
        dE.\u02ca().\u02ca(reply.getRegisteredDeviceApiKey(), reply.getServerPublicKey());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        backend = null;
    }

    /** Starts the app as the launcher does and returns the main screen, Home showing. */
    private static NavDrawerActivity start() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent main = shadowOf(launch).getNextStartedActivity();
        // Once registered, the launcher must go straight to the main screen.
        assertEquals(NavDrawerActivity.class.getName(), main.getComponent().getClassName());
        shell = Robolectric.buildActivity(NavDrawerActivity.class, main).setup();
        return shell.get();
    }

    /** Lets the poll ticks and the worker threads that talk to the stand-in run, 5 s at a time. */
    private static void runUntil(BooleanSupplier done, int maxTicks) throws InterruptedException {
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            // Each tick moves the main looper 5 s of fake time, so 50 ticks cover 250 s of polling
            // and 70 ticks cover 350 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Real time for the worker threads to finish their requests and post results back
            // before the next check.
            Thread.sleep(200);
        }
        // A final idle runs whatever the last worker posted, so the caller sees it even when the
        // loop stopped on its tick limit.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(NavDrawerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsScoreLastSyncAndDecryptedReportsAndRoutesTaps() throws Exception {
        final NavDrawerActivity main = start();
        final ViewGroup reports = (ViewGroup) main.findViewById(R.id.reports_container);
        // Waits up to 50 ticks for both the score and the report rows to appear.
        runUntil(() -> main.findViewById(R.id.riskScore).getVisibility() == View.VISIBLE && reports.getChildCount() > 0, 50);
        assertEquals("62", text(main, R.id.riskScore));
        assertEquals(main.getString(R.string.reports_risk_title, "FAIR"), text(main, R.id.riskLevel));
        assertTrue(text(main, R.id.status_message).startsWith(main.getString(R.string.home_last_sync, "")));

        assertEquals(4, reports.getChildCount());
        assertEquals(main.getString(R.string.data_security),
                ((TextView) reports.getChildAt(2).findViewById(R.id.report_item_title)).getText().toString());

        main.findViewById(R.id.riskParentContainer).performClick();
        Intent risk = shadowOf(main).getNextStartedActivity();
        assertEquals(RiskReportActivity.class.getName(), risk.getComponent().getClassName());
        // The default given here is true, so this passes only if the intent carries false
        // explicitly.
        assertFalse(risk.getBooleanExtra("showRiskScoreError", true));

        reports.getChildAt(0).performClick();
        Intent pager = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportPagerActivity.class.getName(), pager.getComponent().getClassName());
        // Child 0 is the first report, and its URL extra must end with the path from the report
        // list.
        assertTrue(pager.getStringExtra("EXTRA_REPORT_URL").endsWith("/mobile/v1/report/country"));

        reports.getChildAt(3).performClick();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A deviceInfo upload makes Home ask for the score again.
        final int asked = backend.scoreReports().size();
        // The count was read before posting, so the wait below counts only requests this event
        // caused.
        EventBus.getDefault().post(new AppEvents.QueueChangedEvent(System.currentTimeMillis(), "deviceInfo"));
        runUntil(() -> backend.scoreReports().size() > asked, 50);
        assertTrue(backend.scoreReports().size() > asked);
    }

    @Test
    public void incompleteRiskShowsNaWithMessageAndApiReportOpensItsNativeActivity() throws Exception {
        // A score of -1 with incompleteness set is the incomplete case asserted below.
        Files.write(new File(data, "risk.json").toPath(), "{\"score\":-1,\"incompleteness\":2}".getBytes("UTF-8"));
        String list = new String(Files.readAllBytes(new File("stubs/backend-data/reports.json").toPath()), "UTF-8");
        // Adds an api field to the security-feed entry. The match needs the file's exact spacing;
        // if nothing matches, the last assertion fails.
        Files.write(new File(data, "reports.json").toPath(),
                list.replace("\"id\": \"mobile.report.securityfeed\",", "\"id\": \"mobile.report.securityfeed\", \"api\": \"mobile/report/notifications\",").getBytes("UTF-8"));
        try {
            final NavDrawerActivity main = start();
            // Resumed while polling, Home goes on with one loop: a score request a tick.
            runUntil(() -> false, 2);
            shell.pause().resume();
            final int polled = backend.scoreReports().size();
            runUntil(() -> false, 4);
            // One loop asks once per tick, so four ticks plus the request on resume allow at most
            // five; a second loop would roughly double that.
            assertTrue(backend.scoreReports().size() - polled <= 5);
            // An incomplete score is polled until the five-minute limit.
            runUntil(() -> main.findViewById(R.id.riskScore).getVisibility() == View.VISIBLE, 70);
            assertEquals("NA", text(main, R.id.riskScore));
            assertEquals(View.VISIBLE, main.findViewById(R.id.riskMsg).getVisibility());

            // Resumed after the limit, it polls afresh.
            final int asked = backend.scoreReports().size();
            // The stored risk is cleared before resuming, and the assertion below then needs a new
            // score request within two ticks.
            PrefsManager.getInstance().setRisk(null);
            shell.pause().resume();
            runUntil(() -> backend.scoreReports().size() > asked, 2);
            assertTrue(backend.scoreReports().size() > asked);

            ((ViewGroup) main.findViewById(R.id.reports_container)).getChildAt(3).performClick();
            Intent feed = shadowOf(main).getNextStartedActivity();
            assertEquals(NotificationsActivity.class.getName(), feed.getComponent().getClassName());
            // With the api field set, the tap passes the API URL instead of a report URL.
            assertTrue(feed.getStringExtra("EXTRA_API_URL").endsWith("/mobile/report/notifications"));
        } finally {
            // Overwrites the edited risk.json and reports.json with the originals, even when an
            // assertion fails.
            copyData();
        }
    }
}
