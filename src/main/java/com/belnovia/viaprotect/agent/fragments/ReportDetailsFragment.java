/*
 * Shows a report fetched from a URL, in up to four sections: applications, organizations,
 * countries and data security. onViewCreated hides one section according to the report type and
 * starts a GetReportAsyncTask unless a response is already held. onResponse stores the result and
 * calls updateSections, which hides each empty section, or shows the error view when every section
 * is empty. The held response outlives the view, so a recreated view is filled without a new
 * fetch. On destroy the fragment notifies its target fragment, if any, and clears the title it
 * set.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.reponse.BaseResponse;
import com.belnovia.viaprotect.model.reponse.ReportDetailsResponse;

import java.util.List;

import sensors.DataSecurityReportView;
import sensors.Logger;
import sensors.PercentageListView;

public class ReportDetailsFragment extends BaseFragment implements GetReportAsyncTask.GetReportResponseListener {

    private PercentageListView appListContainer;
    private PercentageListView orgListContainer;
    private PercentageListView countryListContainer;
    private DataSecurityReportView dataSecurityContainer;
    private View scrollView;
    private View errorContainer;
    private View progressBar;
    private View rootView;
    private ReportDetailsResponse response;
    private String headingText;
    private int reportType;
    protected String reportUrl;

    /**
     * Each value goes into the arguments under its own key. onCreate reads back the heading, URL
     * and type.
     */
    public static ReportDetailsFragment newInstance(String heading, String url, String description, int type) {
        ReportDetailsFragment fg = new ReportDetailsFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_REPORT_URL", url);
        args.putString("EXTRA_HEADING_TEXT", heading);
        args.putString("EXTRA_DESC_TEXT", description);
        args.putInt("EXTRA_REPORT_TYPE", type);
        fg.setArguments(args);
        return fg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.headingText = getArguments().getString("EXTRA_HEADING_TEXT");
        this.reportUrl = args.getString("EXTRA_REPORT_URL");
        this.reportType = args.getInt("EXTRA_REPORT_TYPE");

        Log.d("ReportDetails", "URL=" + reportUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that onResponse can check that a view exists before filling it.
        rootView = inflater.inflate(R.layout.fragment_report_details, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        scrollView = rootView.findViewById(R.id.scrollView);
        progressBar = rootView.findViewById(R.id.progress_bar);
        errorContainer = rootView.findViewById(R.id.error_text_container);
        appListContainer = (PercentageListView) view.findViewById(R.id.appListContainer);
        countryListContainer = (PercentageListView) view.findViewById(R.id.countryListContainer);
        orgListContainer = (PercentageListView) view.findViewById(R.id.orgListContainer);
        dataSecurityContainer = (DataSecurityReportView) view.findViewById(R.id.dataSecurityContainer);


        // Type 0 hides the country section, 1 the organization section and 2 the data security
        // section. Any other value hides none.
        switch (reportType) {
            case 0:
                view.findViewById(R.id.countrySection).setVisibility(View.GONE);
                break;
            case 1:
                view.findViewById(R.id.orgSection).setVisibility(View.GONE);
                break;
            case 2:
                view.findViewById(R.id.dataSecuritySection).setVisibility(View.GONE);
                break;
        }

        // The title is changed only when a heading was given, and onDestroy resets it under the
        // same condition.
        if (!TextUtils.isEmpty(headingText)) {
            setActivityTitle(headingText);
        }

        // Fetches only when no response is held; onResponse fills the sections. A held response
        // fills the new view at once.
        if (null == response) {
            Logger.warn("onCreateView, response is null, setting bar to visisble");

            new GetReportAsyncTask(this, ReportDetailsResponse.class, reportUrl).execute();
        } else {
            // No fetch is pending, so the progress bar is hidden straight away.
            progressBar.setVisibility(View.GONE);
            updateSections();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A caller that set a target fragment receives RESULT_OK with null data on every destroy,
        // whatever the outcome of the load.
        if (null != getTargetFragment()) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }

        // getActivity can be null by the time the fragment is destroyed. The title is reset only
        // when this fragment changed it.
        if (null != getActivity() && !TextUtils.isEmpty(headingText)) {
            setActivityTitle("");
        }
    }

    @Override
    public void onResponse(BaseResponse response) {

        // Hidden on success and on failure alike.
        progressBar.setVisibility(View.GONE);

        // A null response shows the error container in place of the scroll view and keeps any
        // response held earlier.
        if (null == response) {

            scrollView.setVisibility(View.GONE);
            errorContainer.setVisibility(View.VISIBLE);
            return;
        }

        // The task was created with ReportDetailsResponse.class, so the cast expects that type.
        // Any other BaseResponse subtype would throw ClassCastException.
        this.response = (ReportDetailsResponse) response;

        // The response is stored first, so if the view is not visible now, the next onViewCreated
        // fills it.
        if (isVisible() && (null != rootView) && (null != response)) updateSections();

    }

    /**
     * Requires a non-null response and dataSecurity, since both are dereferenced. For example,
     * empty applications and organizations, null countries and a total of 0 show the error view.
     * The same lists with a total of 5 hide the three list sections and show only data security.
     */
    private synchronized void updateSections() {

        if (isEmptyList(response.applications) && isEmptyList(response.countries)
                && isEmptyList(response.organizations) && (0 == response.dataSecurity.total)) {

            scrollView.setVisibility(View.GONE);
            errorContainer.setVisibility(View.VISIBLE);
            return;
        }

        if (isEmptyList(response.applications)) appListContainer.setVisibility(View.GONE);
        else appListContainer.setItems(response.applications, false);

        if (isEmptyList(response.organizations)) orgListContainer.setVisibility(View.GONE);
        else orgListContainer.setItems(response.organizations, false);

        if (isEmptyList(response.countries)) countryListContainer.setVisibility(View.GONE);
        else countryListContainer.setItems(response.countries, false);

        if (0 == response.dataSecurity.total) dataSecurityContainer.setVisibility(View.GONE);
        else dataSecurityContainer.setReport(response.dataSecurity, false);
    }

    /**
     * Treats a null list and an empty list alike.
     */
    private boolean isEmptyList(List<?> list) {
        return (null == list) || (0 == list.size());
    }

}
