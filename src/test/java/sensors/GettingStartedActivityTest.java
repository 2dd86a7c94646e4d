/*
 * Starts GettingStartedActivity under Robolectric, parses the root checks it shows and compares
 * them with a RootChecker run on the same activity. The screen text is a "rootedart:" prefix
 * followed by JSON whose properties object holds one boolean per check plus an overall rooted
 * flag. Installing a package through the shadow package manager must make the root-management
 * check fire. Tapping the continue button must open WelcomeActivity with CLEAR_TOP set.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.belnovia.viaprotect.agent.activities.WelcomeActivity;
import com.belnovia.viaprotect.android.agent.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The root checks shown on the getting-started screen. */
@RunWith(RobolectricTestRunner.class)
public class GettingStartedActivityTest {

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    private JsonObject shownChecks(GettingStartedActivity activity) {
        String text = ((TextView) activity.findViewById(R.id.StartedText)).getText().toString();
        // The prefix is checked first, so a missing or changed label fails with the shown text as
        // the message instead of a parse error.
        assertTrue(text, text.startsWith("rootedart:"));
        return JsonParser.parseString(text.substring("rootedart:".length())).getAsJsonObject()
                .getAsJsonObject("properties");
    }

    @Test
    public void showsEachRootCheckOfThisDeviceAndGoesOnToWelcome() {
        GettingStartedActivity activity = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        JsonObject checks = shownChecks(activity);
        RootChecker device = new RootChecker(activity);
        // Compared against this device's own result, so the test holds whether or not the emulated
        // system has the binary.
        assertEquals(device.hasBinary("su"), checks.get("suBinary").getAsBoolean());
        assertEquals(device.hasRwSystem(), checks.get("rwSystem").getAsBoolean());
        boolean any = false;
        for (String key : new String[] { "detectRootManagementApps", "potentiallyDangerousApps", "suBinary",
                "busyboxBinary", "dangerousProps", "rwSystem", "testKeys" }) {
            any |= checks.get(key).getAsBoolean();
        }
        // rooted must be the OR of all seven checks: false when none is set, true when any one is.
        assertEquals(any, checks.get("rooted").getAsBoolean());

        activity.findViewById(R.id.StartedGoToWelcomeButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP must be among the flags; other flags may also be set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void anInstalledRootManagerMarksTheDeviceRooted() {
        PackageInfo superuser = new PackageInfo();
        superuser.packageName = "eu.chainfire.supersu";
        // Only the package name is set, so the check must find it through the package manager
        // alone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(superuser);
        JsonObject checks = shownChecks(Robolectric.buildActivity(GettingStartedActivity.class).setup().get());
        assertTrue(checks.get("detectRootManagementApps").getAsBoolean());
        assertTrue(checks.get("rooted").getAsBoolean());
    }
}
