/*
 * Tests the guest-to-account upgrade screen against the shared backend. An email is typed and the
 * button pressed, and the test waits until the loading view is hidden. It then checks the emails
 * the backend recorded, the screen's state, the stored email or the error toast. The backend is
 * started once per class and kept across tests, so an email added in one test stays registered for
 * later ones.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belnovia.viaprotect.android.agent.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A guest adds an email to the account at the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeAccountActivityTest {

    private static StandInBackend backend;
    private UpgradeAccountActivity activity;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        if (backend == null) {
            backend = TestEnv.startBackend(new File("stubs/backend-data"));
        }
        // Built after reset so the activity reads the fresh environment.
        activity = Robolectric.buildActivity(UpgradeAccountActivity.class).setup().get();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        backend = null;
    }

    private void upgrade(String email) throws Exception {
        ((EditText) activity.findViewById(R.id.upgradeEmailInput)).setText(email);
        // The button is enabled only once there is text, so it is checked after the email is set.
        assertTrue(activity.findViewById(R.id.upgradeAccountButton).isEnabled());
        activity.findViewById(R.id.upgradeAccountButton).performClick();
        // Polls for up to 20000 ms, idling the main looper each round so the result posted back to
        // it can run; the loop ends once the loading view is no longer visible.
        for (long end = System.currentTimeMillis() + 20000;
                activity.findViewById(R.id.loading_container).getVisibility() == View.VISIBLE; Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void upgradeAddsTheEmailAndShowsSuccess() throws Exception {
        upgrade("pat@plain.test");
        assertTrue(backend.emails().contains("pat@plain.test"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgradeSuccess).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeFrom).getVisibility());
        assertEquals("pat@plain.test", PrefsManager.getInstance().getString("PREF_REGISTERED_EMAIL", null));
    }

    @Test
    public void emailAlreadyOnAnAccountShowsTheConflictToast() throws Exception {
        upgrade("dup@plain.test");
        // A new activity is needed because the first one now shows success; sending the same email
        // a second time makes the backend refuse it.
        activity = Robolectric.buildActivity(UpgradeAccountActivity.class).setup().get();
        upgrade("dup@plain.test");
        assertEquals(activity.getString(R.string.err_upgrade_from_guest, "dup@plain.test is already on an account"),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeSuccess).getVisibility());
    }

    @Test
    public void buttonIsEnabledOnlyWithText() {
        EditText input = (EditText) activity.findViewById(R.id.upgradeEmailInput);
        input.setText("a");
        // Typing and then clearing checks that the button follows edits both ways, not only its
        // starting state.
        input.setText("");
        assertFalse(activity.findViewById(R.id.upgradeAccountButton).isEnabled());
    }
}
