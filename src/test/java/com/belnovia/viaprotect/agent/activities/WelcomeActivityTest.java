/*
 * Registration tests for the welcome screen. Each test types an address and taps a button, then
 * await() polls while idling the main looper until the background registration reports back. It
 * then checks what the shared backend recorded under the key saved in prefs. It also checks the
 * prefs themselves and the services, receiver and next activity the app starts. The backend starts
 * once for the class and stops after it.
 */
package com.belnovia.viaprotect.agent.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.belnovia.viaprotect.agent.WifiBroadcastReceiver;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.service.SensorDataCollectionService;
import com.belnovia.viaprotect.service.SensorDownloadService;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import o.dE;
import sensors.GcmRegisterService;
import sensors.NavDrawerActivity;
import sensors.PrefsManager;
import sensors.SensorTypes;
import sensors.StandInBackend;
import sensors.TestEnv;

/** Registration from the welcome screen against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Static, so one backend serves every test and its device records accumulate across tests.
     */
    private static StandInBackend backend;
    private WelcomeActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so each screen starts from a reset environment.
        TestEnv.reset();
        if (backend == null) {
            backend = TestEnv.startBackend(new File("stubs/backend-data"));
        }
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // buttons can be clicked.
        activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        backend = null;
    }

    /** Lets RegisterTask run on its background thread and deliver its result on the main looper. */
    static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 20 s and fails with "timed out" after the deadline. Each
        // round idles the main looper so that results posted there are delivered.
        for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Types the address into the email field and taps sign up; an empty string is allowed, for the
     * validation test.
     */
    private void signUp(String email) throws Exception {
        ((EditText) activity.findViewById(R.id.emailInputAuto)).setText(email);
        activity.findViewById(R.id.signupButton).performClick();
    }

    private JsonObject registered() throws Exception {
        // The screen finishing marks the end of registration. The saved key then names the device
        // entry in the backend.
        await(activity::isFinishing);
        String apiKey = PrefsManager.getInstance().getString("PREF_APK_KEY_ID", null);
        return backend.devices().get(apiKey);
    }

    private void assertRegistrationFinished() {
        assertTrue(PrefsManager.getInstance().hasApkKeyId());
        List<String> started = new ArrayList<String>();
        List<String> forced = new ArrayList<String>();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains the started services one by one, and each force-send request adds its sensor id.
        // So forced must equal SensorTypes.ALL in the same order.
        for (Intent service; (service = app.getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
            if ("ACTION_FORCE_SEND_DATA_TO_SERVER".equals(service.getStringExtra(SensorDataCollectionService.EXTRA_ACTION))) {
                forced.add(service.getStringExtra(SensorDataCollectionService.EXTRA_SENSOR_ID));
            }
        }
        assertTrue(started.contains(SensorDownloadService.class.getName()));
        assertTrue(started.contains(GcmRegisterService.class.getName()));
        assertEquals(SensorTypes.ALL, forced);
        // Registration must have enabled the Wi-Fi receiver component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, WifiBroadcastReceiver.class)));
        assertEquals(NavDrawerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpWithEmailRegistersTheDeviceKeyAndOpensTheMainScreen() throws Exception {
        signUp("sam@plain.test");
        JsonObject device = registered();
        assertEquals("sam@plain.test", device.get("userId").getAsString());
        // The deviceKey the backend received must equal the value returned by the dE call on this
        // line.
        assertEquals(dE.\u02ca().\u02cb(), device.get("deviceKey").getAsString());
        assertEquals("sam@plain.test", PrefsManager.getInstance().getString("PREF_REGISTERED_EMAIL", null));
        assertRegistrationFinished();
    }

    @Test
    public void guestRegistersWithoutEmail() throws Exception {
        // An old address is stored first, so the test shows that a guest registration clears it.
        PrefsManager.getInstance().putString("PREF_REGISTERED_EMAIL", "old@plain.test");
        activity.findViewById(R.id.asGuestButton).performClick();
        JsonObject device = registered();
        assertFalse(device.has("userId"));
        assertNull(PrefsManager.getInstance().getString("PREF_REGISTERED_EMAIL", null));
        assertRegistrationFinished();
    }

    @Test
    public void emptyOrInvalidEmailIsRefusedWithItsMessage() throws Exception {
        int before = backend.devices().size();
        // An empty address and a malformed one each show their own toast.
        signUp("");
        assertEquals(activity.getString(R.string.msg_register_email_cannot_be_null), ShadowToast.getTextOfLatestToast());
        signUp("not-an-email");
        assertEquals(activity.getString(R.string.msg_register_email_invalid_length), ShadowToast.getTextOfLatestToast());
        // Idles the main looper so any posted work has run before the device count is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, backend.devices().size());
        assertFalse(PrefsManager.getInstance().hasApkKeyId());
    }

    @Test
    public void oneTeamAsksToJoinAndOkRegistersWithItsCode() throws Exception {
        signUp("kim@example.com");
        // The team dialog appears only after the backend replies, hence the await.
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the string resource with the offered team name filled in.
        assertEquals(activity.getString(R.string.welcome_approve_team_msg, "Example Security"),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsonObject device = registered();
        assertEquals("Example Security", device.get("team").getAsString());
        assertRegistrationFinished();
    }

    @Test
    public void oneTeamCancelFallsBackToGuest() throws Exception {
        // Cancelling the team dialog still registers, as a guest with neither user nor team.
        signUp("lee@example.com");
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JsonObject device = registered();
        assertFalse(device.has("userId"));
        assertFalse(device.has("team"));
    }

    @Test
    public void severalTeamsShowTheListAndTheChosenOneRegisters() throws Exception {
        signUp("ann@acme.test");
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialogList);
        // The list offers two teams; tapping the second one, at index 1, registers the device with
        // that team.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Acme Head Office", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        JsonObject device = registered();
        assertEquals("Acme Head Office", device.get("team").getAsString());
    }
}
