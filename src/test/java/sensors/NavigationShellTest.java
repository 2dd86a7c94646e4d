/*
 * Tests the app's entry screens under Robolectric: where the launch screen routes, how the
 * navigation drawer swaps fragments and handles back, the About screen's version text and sync
 * menu, and the main screen's refusal to run as a debuggable build. Each test begins from
 * TestEnv.reset(), and only the tests that need a registered device set the apk key id themselves.
 * The helpers below advance the main looper by simulated time, so posted work and drawer
 * animations finish before the asserts read the views.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.viaprotect.agent.activities.LaunchActivity;
import com.belnovia.viaprotect.agent.activities.WelcomeActivity;
import com.belnovia.viaprotect.android.agent.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's start, its main shell and the shared menu, run from the app's own manifest. */
@RunWith(RobolectricTestRunner.class)
public class NavigationShellTest {

    @Before
    public void setUp() {
        // Every test starts from the same cleared environment, so an apk key id set by one test
        // does not decide the routing in the next.
        TestEnv.reset();
    }

    /**
     * Builds and sets up the launch screen, requires that it has already finished itself, and
     * returns the class name of the activity it started; the first assert fails if the screen
     * stays open instead of routing.
     */
    private static String launch() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(launch.isFinishing());
        return shadowOf(launch).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Runs main-looper tasks due within one simulated second, which is enough for the back-stack
     * work that onBackPressed posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the drawer's slide run: its animation steps when the window draws a frame. */
    private static void settle(NavDrawerActivity nav) {
        // A 1x1 bitmap gives draw() a target, so each pass renders a frame; 40 passes of 16 ms
        // advance about 640 ms of simulated time, which lets the slide animation finish.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            nav.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void launchOpensWelcomeForNewInstallAndMainScreenOnceRegistered() {
        // No apk key id has been set yet, so the launch screen routes to Welcome; once an id is
        // stored, the same launch routes to the drawer screen.
        assertEquals(WelcomeActivity.class.getName(), launch());
        PrefsManager.getInstance().setApkKeyId("apk-key");
        assertEquals(NavDrawerActivity.class.getName(), launch());
    }

    @Test
    public void drawerEntryOpensItsFragmentAndBackReturnsThenCloses() {
        PrefsManager.getInstance().setApkKeyId("apk-key");
        NavDrawerActivity nav = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        // The drawer is opened and allowed to settle before the row click, so the list is laid out
        // and shown when item 1 is clicked.
        nav.drawerLayout.openDrawer(nav.drawerView);
        settle(nav);
        shadowOf((ListView) nav.findViewById(R.id.nav_list)).performItemClick(1);
        settle(nav);
        Fragment shown = nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The fragment shown in content_frame is expected to be an instance of the class named at
        // navClasses[1] and to be tagged with that same name.
        assertEquals(nav.navClasses[1], shown.getClass().getName());
        assertEquals(nav.navClasses[1], shown.getTag());

        // The first back press is expected to return to position 0 and its fragment without
        // finishing; only the second back press, from position 0, finishes the activity.
        nav.onBackPressed();
        idle();
        assertEquals(0, nav.selectedPosition);
        assertEquals(nav.navClasses[0], nav.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());
        assertFalse(nav.isFinishing());
        nav.onBackPressed();
        assertTrue(nav.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndSyncIsRefusedWhenNotRegistered() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // No apk key id is set here, so the sync menu item is handled (clickMenuItem returns true)
        // but is expected to show only the not-registered toast.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        assertTrue(shadowOf(about).clickMenuItem(R.id.menu_sync));
        assertEquals(about.getString(R.string.msg_cannot_complete_is_not_reg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainScreenRefusesToRunAsDebuggableBuild() {
        // The debuggable flag is set on the application's shared ApplicationInfo before the
        // activity is built, so the check runs against a debuggable build during setup.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Throwable failure = null;
        try {
            Robolectric.buildActivity(NavDrawerActivity.class).setup();
        } catch (Throwable t) {
            failure = t;
        }
        // The cause chain is walked because setup may wrap the exception. If no cause is a
        // ProtectException, the loop ends with null and assertNotNull fails; setup that does not
        // throw also leaves null.
        while (failure != null && !(failure instanceof ProtectException)) {
            failure = failure.getCause();
        }
        assertNotNull(failure);
    }
}
