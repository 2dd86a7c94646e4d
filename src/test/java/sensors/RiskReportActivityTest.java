/*
 * Tests the risk report screen with a Risk fetched from StandInBackend and then altered: the
 * factor order is reversed and one recommendation is removed before the Risk is stored in prefs
 * for the screen to show. It checks that the error banner appears when the intent asks for it,
 * that rows come highest level first, and that tapping a row opens an advice dialog only when the
 * factor's level is not low.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovia.viaprotect.agent.fragments.dialogs.AlertDialogFragment;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.Risk;
import com.belnovia.viaprotect.model.request.RiskReportRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

/** The risk report lists the stand-in's factors by level; a factor that is not low shows its advice. */
@RunWith(RobolectricTestRunner.class)
public class RiskReportActivityTest {

    /**
     * Started on the first setUp and shared by the class; stopped and cleared after the last test.
     */
    private static StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        if (backend == null) {
            backend = TestEnv.startBackend(new File("stubs/backend-data"));
        }
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        backend = null;
    }

    @Test
    public void factorsSortedByLevelAndOnlyNonLowShowRecommendation() throws Exception {
        // The request is executed directly and blocks until the backend answers, so the Risk is
        // ready before the screen is built.
        Risk risk = ApiClient.getInstance().execute(new RiskReportRequest(RuntimeEnvironment.getApplication()), Risk.class);
        Collections.reverse(risk.getFactors()); // stored lowest first, so the screen must sort
        risk.getFactors().get(1).recommendation = null; // Unknown sources: no advice given
        // Stored in prefs before the activity is built, so the screen displays this modified copy.
        PrefsManager.getInstance().setRisk(risk);
        // The showRiskScoreError extra is what makes the riskReportError view visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RiskReportActivity.class).putExtra("showRiskScoreError", true);
        RiskReportActivity activity = Robolectric.buildActivity(RiskReportActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.riskReportError).getVisibility());
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.riskFactorsContainer);
        // Three factor rows: the first row is expected to be Passcode and the last to have level
        // LOW, so the screen sorts them highest level first.
        assertEquals(3, rows.getChildCount());
        assertEquals("Passcode", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("LOW", ((TextView) rows.getChildAt(2).findViewById(android.R.id.text2)).getText().toString());

        // Tapping the low row adds no alert dialog fragment, even after the looper has run.
        rows.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.alertTag));

        // Tapping the first (not low) row shows the dialog fragment with the passcode advice as
        // its message.
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.alertTag) != null);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Set a screen lock passcode.", message.getText().toString());

        // The row whose recommendation was set to null still shows a dialog, with a message view
        // different from the previous dialog's.
        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != message);
    }
}
