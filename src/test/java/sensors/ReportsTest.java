/*
 * Tests the report pager and report-detail screens with the report URLs that Home builds, served
 * by StandInBackend. AsyncTask background work is captured in fetches instead of running at once;
 * fetch() later starts each captured task on its own thread, after setup has laid the screen out,
 * and waitUntil polls until the progress view goes away. page() reads a pager page through the
 * adapter, and titles() gathers the visible row titles to compare against the backend's data.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.viaprotect.agent.fragments.ReportDataListener;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.DataSecurityReportItem;
import com.belnovia.viaprotect.model.reponse.DataSecurityResponse;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The report pager and the report details, as Home opens them, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Started on the first setUp and shared by all tests in the class; stopped and cleared after
     * the last one.
     */
    private static StandInBackend backend;
    /** Report fetches, held until the screen is laid out, as the network's delay does on a device. */
    private static final List<Runnable> fetches = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        // Every AsyncTask's background work is added to fetches instead of being executed, so no
        // fetch can finish before the screen is set up.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        if (backend == null) {
            backend = TestEnv.startBackend(new File("stubs/backend-data"));
        }
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        backend = null;
    }

    /** Opens a report as HomeFragment does (base + "/" + report path). */
    private static ReportPagerActivity openReport(String heading, String path, int type) {
        // Callers pass paths that already start with "/", so the URL holds a double slash after
        // the base, for example base + "//mobile/v1/report/country".
        String url = DebugMode.getInstance().getServerConfig().getBaseUrl().toString() + "/" + path;
        ReportPagerActivity pager = Robolectric.buildActivity(ReportPagerActivity.class, ReportPagerActivity.createIntent(
                RuntimeEnvironment.getApplication(), heading, url, "", type)).setup().get();
        // Setup has queued the report fetch; releasing it now and waiting for the progress view to
        // become GONE returns a pager whose pages hold data.
        fetch();
        waitUntil(() -> pager.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        return pager;
    }

    private static View page(ReportPagerActivity pager, int position) {
        // Asks the pager's adapter for the fragment at that position and returns its view, which
        // the asserts then search.
        return ((Fragment) pager.reportPager.getAdapter().instantiateItem(pager.reportPager, position)).getView();
    }

    /**
     * Requires the next started activity to be of class cls, builds it from that exact intent, and
     * releases the fetches queued by its setup; callers still wait for the result themselves.
     */
    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        fetch();
        return screen;
    }

    private static void fetch() {
        // The 100 ms idle comes first, so work posted during setup has queued its tasks before the
        // list is read. The threads are not joined, so callers must poll, and the list is cleared
        // so no task starts twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Runnable task : fetches) {
            new Thread(task).start();
        }
        fetches.clear();
    }

    private static void waitUntil(BooleanSupplier done) {
        // At most 100 rounds of 50 ms simulated idle plus 50 ms real sleep, which is about five
        // seconds of real time; background threads post results that only the idle runs. The final
        // assert fails if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The texts of the rows (report_item_title) under view, in order. */
    private static List<String> titles(View view) {
        List<String> titles = new ArrayList<>();
        // isShown is false when this view or any ancestor is not visible, so rows in a hidden
        // section are skipped. Children are visited depth first, so the list follows layout order.
        if (view.getId() == R.id.report_item_title && view.isShown()) {
            titles.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            titles.addAll(titles(((ViewGroup) view).getChildAt(i)));
        }
        return titles;
    }

    @Test
    public void reportPagesFollowTheTabsAndShareOpensAChooser() {
        ReportPagerActivity pager = openReport("Countries", "/mobile/v1/report/country", 0);
        ActionBar bar = pager.getActionBar();
        // Three period tabs. Today's page lists two countries and the month page lists three, in a
        // different order.
        assertEquals(3, bar.getTabCount());
        assertEquals("Today Week Month", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText() + " "
                + bar.getTabAt(2).getText());
        assertEquals("[Germany, United States]", titles(page(pager, 0)).toString());
        assertEquals("[United States, Germany, Ireland]", titles(page(pager, 2)).toString());

        // Selecting a tab is expected to move the pager, and moving the pager is expected to
        // select the matching tab.
        bar.getTabAt(2).select();
        assertEquals(2, pager.reportPager.getCurrentItem());
        pager.reportPager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());

        // The share item must be handled (true) and is expected to start a chooser.
        assertTrue(pager.onOptionsItemSelected(shadowOf(pager).getOptionsMenu().findItem(R.id.menu_share)));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(pager).getNextStartedActivity().getAction());

        // Recreated, as on rotation: the restored pages get the report fetched again.
        ActivityController<ReportPagerActivity> rotated =
                Robolectric.buildActivity(ReportPagerActivity.class, pager.getIntent()).setup().recreate();
        // The recreated activity's pages queue new fetches; they are released here and awaited,
        // and the restored today page shows the same two countries.
        fetch();
        waitUntil(() -> rotated.get().findViewById(android.R.id.progress).getVisibility() == View.GONE);
        assertEquals("[Germany, United States]", titles(page(rotated.get(), 0)).toString());
    }

    @Test
    public void organisationRowAndDataSecurityCategoryOpenTheirDetails() {
        ReportPagerActivity orgs = openReport("Organizations", "/mobile/v1/report/organization", 1);
        // The list id is used exactly as the layout spells it.
        ListView rows = (ListView) page(orgs, 0).findViewById(R.id.countryListVew);
        shadowOf(rows).performItemClick(0);
        ReportDetailActivity details = next(orgs, ReportDetailActivity.class);
        waitUntil(() -> details.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // Organisation details keep the organisation section hidden. They show that organisation's
        // countries, plus an app list of five rows whose last row, when clicked, is expected to
        // show more than five.
        assertEquals("Example Cloud", details.getTitle());
        assertEquals(View.GONE, details.findViewById(R.id.orgSection).getVisibility());
        assertEquals("[Germany, United States]", titles(details.findViewById(R.id.countryListContainer)).toString());
        PercentageListView apps = (PercentageListView) details.findViewById(R.id.appListContainer);
        assertEquals(5, titles(apps).size());
        apps.getChildAt(apps.getChildCount() - 1).performClick();
        assertTrue(titles(apps).size() > 5);

        // Back from the back stack, the new view is filled from the response held.
        FragmentManager fm = details.getSupportFragmentManager();
        // Detaching and re-attaching the fragment rebuilds its view; executePendingTransactions
        // applies each step at once. No fetch() call follows, so the progress bar being GONE shows
        // the view was filled without a new request.
        Fragment shown = fm.findFragmentById(R.id.fragmentContainer);
        fm.beginTransaction().detach(shown).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(shown).commit();
        fm.executePendingTransactions();
        assertEquals(View.GONE, details.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("[Germany, United States]", titles(details.findViewById(R.id.countryListContainer)).toString());

        ReportPagerActivity security = openReport("Data security", "/mobile/v1/report/data-security", 2);
        assertEquals("75%", ((TextView) page(security, 0).findViewById(R.id.dataSecurityPercentTextView)).getText());
        DataSecurityResponse dayOnly = new DataSecurityResponse(); // the week's page gets no week
        dayOnly.day = new DataSecurityReportItem();
        // With only day.total set to 1, the page is expected to show "<1%" instead of a
        // whole-number percentage.
        dayOnly.day.total = 1;
        ((ReportDataListener) security.reportPager.getAdapter().instantiateItem(security.reportPager, 1)).onDataLoaded(dayOnly);
        assertEquals("<1%", ((TextView) page(security, 1).findViewById(R.id.dataSecurityPercentTextView)).getText());
        // Tapping the insecure element opens details titled INSECURE, with the data-security
        // section hidden and only the insecure app listed.
        page(security, 0).findViewById(R.id.insecuredElement).performClick();
        ReportDetailActivity insecure = next(security, ReportDetailActivity.class);
        waitUntil(() -> insecure.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals("INSECURE", insecure.getTitle());
        assertEquals(View.GONE, insecure.findViewById(R.id.dataSecuritySection).getVisibility());
        assertEquals("[Game]", titles(insecure.findViewById(R.id.appListContainer)).toString());
    }
}
