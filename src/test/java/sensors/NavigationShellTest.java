package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

/** The app's start, its main shell and the shared menu, run from the app's own manifest. */
@RunWith(RobolectricTestRunner.class)
public class NavigationShellTest {

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    private static String launch() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(launch.isFinishing());
        return shadowOf(launch).getNextStartedActivity().getComponent().getClassName();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void launchOpensWelcomeForNewInstallAndMainScreenOnceRegistered() {
        assertEquals(WelcomeActivity.class.getName(), launch());
        PrefsManager.getInstance().setApkKeyId("apk-key");
        assertEquals(NavDrawerActivity.class.getName(), launch());
    }

    @Test
    public void aboutShowsVersionAndSyncIsRefusedWhenNotRegistered() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        assertTrue(shadowOf(about).clickMenuItem(R.id.menu_sync));
        assertEquals(about.getString(R.string.msg_cannot_complete_is_not_reg), ShadowToast.getTextOfLatestToast());
    }
}
