/*
 * Shows one report as three pages (today, week and month) in a ViewPager paired with action bar
 * tabs. onCreate reads the extras set by createIntent, closes the activity when no URL was given,
 * and starts a single GetReportAsyncTask. Its result arrives in onResponse, which hides the
 * progress view and passes the result to every ReportDataListener registered so far. Page
 * fragments register through the adapter, both when created and when restored. Back presses go to
 * the current page's fragment first, and a selected category opens a detail screen for a narrower
 * URL.
 */
package sensors;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belnovia.viaprotect.agent.fragments.BaseFragment;
import com.belnovia.viaprotect.agent.fragments.CountryOrgReportFragment;
import com.belnovia.viaprotect.agent.fragments.DataSecurityReportFragment;
import com.belnovia.viaprotect.agent.fragments.GetReportAsyncTask;
import com.belnovia.viaprotect.agent.fragments.ReportDataListener;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.reponse.BaseResponse;
import com.belnovia.viaprotect.model.reponse.CountryOrgResponse;
import com.belnovia.viaprotect.model.reponse.DataSecurityResponse;

import java.util.ArrayList;
import java.util.List;

public class ReportPagerActivity extends BaseActivity implements GetReportAsyncTask.GetReportResponseListener {
    private String reportUrl;
    private String headingText;
    private String descText;
    private int reportType;
    private ReportPagerAdapter pagerAdapter;
    private View progressView;
    ViewPager reportPager;
    /**
     * Fragments that onResponse feeds; the adapter fills this list, and nothing here clears it.
     */
    private List<ReportDataListener> listeners = new ArrayList<>();

    /**
     * The extra keys must match those read in onCreate; reportType selects both the response class
     * and the fragment type.
     */
    public static Intent createIntent(Context context, String headingText,
                                      String reportUrl, String descText, int reportType) {
        Intent i = new Intent(context, ReportPagerActivity.class);
        i.putExtra("EXTRA_REPORT_URL", reportUrl);
        i.putExtra("EXTRA_HEADING_TEXT", headingText);
        i.putExtra("EXTRA_DESC_TEXT", descText);
        i.putExtra("EXTRA_REPORT_TYPE", reportType);
        return i;
    }

    @SuppressWarnings("UnusedDeclaration")
    public ReportPagerActivity() {
    }

    /**
     * Submits a view event whose category follows reportType and whose label joins the heading
     * with the page period. For headingText Usage and position 1 the label is Usage - Week;
     * position 0 and any other position give Usage- Today, with no space before the dash.
     */
    final void trackPageView(int position) {
        Logger.debug("position: " + position + ", url: " + reportUrl);
        final String category;
        switch (reportType) {
            case 1:
                category = "Organizations";
                break;
            case 2:
                category = "Data Security";
                break;
            default:
                category = "Countries";
        }
        final String label;
        switch (position) {
            case 0:
                label = headingText + "- Today";
                break;
            case 1:
                label = headingText + " - Week";
                break;
            case 2:
                label = headingText + " - Month";
                break;
            default:
                label = headingText + "- Today";
        }
        UiUtils.submitEvent(category, "View", label);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportUrl = getIntent().getStringExtra("EXTRA_REPORT_URL");
        headingText = getIntent().getStringExtra("EXTRA_HEADING_TEXT");
        descText = getIntent().getStringExtra("EXTRA_DESC_TEXT");
        // A missing type defaults to 0, which is handled like any type other than 1 or 2.
        reportType = getIntent().getIntExtra("EXTRA_REPORT_TYPE", 0);
        setTitle(headingText); // display heading in actionbar

        // Without a URL nothing can be fetched, so the activity closes before any layout is built.
        if (TextUtils.isEmpty(reportUrl)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_report_pager);

        progressView = findViewById(android.R.id.progress);

        // Type 2 parses the reply as DataSecurityResponse, and every other type parses it as
        // CountryOrgResponse.
        Class clazz = reportType == 2 ? DataSecurityResponse.class :
                                        CountryOrgResponse.class;

        // start async task to fetch report data
        progressView.setVisibility(View.VISIBLE);
        // The fetch starts before the pager exists; only listeners registered by the time the
        // response arrives receive the data.
        new GetReportAsyncTask(this, clazz, reportUrl).execute();

        ActionBarController actionBar = getActionBarController();
        reportPager = (ViewPager)findViewById(R.id.ReportsPager);
        // keep all tab pages alive
        reportPager.setOffscreenPageLimit(2);
        pagerAdapter = new ReportPagerAdapter(getSupportFragmentManager());
        reportPager.setAdapter(pagerAdapter);
        // Swiping selects the matching tab, and ReportTabListener moves the pager when a tab is
        // chosen, so the two stay in step.
        reportPager.setOnPageChangeListener(new ReportPageChangeListener(this, actionBar));

        // ActionBar tabs
        actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);
        ReportTabListener tabListener = new ReportTabListener(this);
        // Three tabs, matching the adapter's getCount, titled from getPageTitle.
        for (int i=0; i<3; i++) {
            ActionBarController.Tab tab = actionBar.newTab()
                    .setText(pagerAdapter.getPageTitle(i))
                    .setTabListener(tabListener);
            actionBar.addTab(tab);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // setStackedBackgroundDrawable exists from API 14, which is why the version is
            // checked.
            getActionBar().setStackedBackgroundDrawable(getResources().getDrawable(R.drawable.viaprotect_tab_indicator_holo));
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean shown = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.report_pager_menu, menu);
        return shown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            startActivity(IntentFactory.createShareIntent(this, getWindow().getDecorView().getRootView(),
                    getString(R.string.share_report_msg), getString(R.string.share_report_choose_app_title), true));
            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed so the current fragment gets the first chance to
            // consume it.
            onBackPressed();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Allows fragments to handle the back press first
     */
    @Override
    public void onBackPressed() {
        int position = reportPager.getCurrentItem();
        // instantiateItem returns the fragment already created for this page and keeps it
        // registered as a listener.
        BaseFragment fragment = (BaseFragment)pagerAdapter.instantiateItem(reportPager, position);
        // A true result means the fragment consumed the press and the activity stays open.
        if (fragment.handleBackPressed()) {
            Logger.debug("back handled by fragment");
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResponse(BaseResponse response) {
        progressView.setVisibility(View.GONE);
        for (ReportDataListener listener : listeners) {
            listener.onDataLoaded(response);
        }
    }

    // opens the report for the selected encryption state
    public void onEvent(DataSecurityEvents.CategorySelectedEvent event) {
        // States 0, 1 and 2 append /encrypted, /unencrypted and /unknown, so .../devices with
        // state 1 becomes .../devices/unencrypted; any other state keeps the base URL. The detail
        // screen always opens with report type 2.
        String url = reportUrl;
        switch (event.encryptionState) {
            case 0:
                url = url + "/encrypted";
                break;
            case 1:
                url = url + "/unencrypted";
                break;
            case 2:
                url = url + "/unknown";
                break;
            default:
                break;
        }
        startActivity(ReportDetailActivity.createIntent(this, event.label, url, 2));
    }

    public class ReportPagerAdapter extends FragmentStatePagerAdapter {
        public ReportPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 to 2 map to the same perspective number, and any other position maps to 0.
         * Each call adds the new fragment to listeners, so the fragment must implement
         * ReportDataListener or the cast fails.
         */
        public BaseFragment getFragmentForPage(int position) {
            // map the page position to a report perspective
            int reportPerspective = 0;
            switch (position) {
                case 0:
                    reportPerspective = 0;
                    break;
                case 1:
                    reportPerspective = 1;
                    break;
                case 2:
                    reportPerspective = 2;
                    break;
            }

            BaseFragment fragment;
            // Type 2 builds a DataSecurityReportFragment; every other type builds a
            // CountryOrgReportFragment, which also receives the type and the URL.
            if(reportType == 2) {
                fragment = DataSecurityReportFragment.newInstance(reportPerspective);
            }
            else {
                fragment = CountryOrgReportFragment.newInstance(reportType, reportPerspective, reportUrl);
            }
            listeners.add((ReportDataListener)fragment);
            Log.d("Report Activity", "Listener number" + listeners.size());
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return  getFragmentForPage(position);
        }

        /**
         * Pages restored after the activity is recreated come back without getItem, so they are
         * registered here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem calls getItem only when the page has no fragment yet, and
            // getItem already registers that fragment, so the contains check stops it from being
            // added twice.
            Object fragment = super.instantiateItem(container, position);
            if (!listeners.contains(fragment)) {
                listeners.add((ReportDataListener) fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 1 gets the week heading, 2 the month heading, and every other position the
            // today heading.
            switch (position) {
                case  1:
                    return getString(R.string.reports_tab_heading_week);
                case 2:
                    return getString(R.string.reports_tab_heading_month);
                default:
                    return getString(R.string.reports_tab_heading_today);
            }
        }
    }


}
