/*
 * Runs the home screen: a risk score card, a list of report rows, and a "last sync" line that
 * refreshes every second. A stored risk is shown at once. Otherwise a main-thread Handler runs
 * PollTick every 5 seconds, and each tick may start a background thread that fetches the risk.
 * That thread writes the risk field and the static flags riskReady and showRiskScoreError, and a
 * later tick reads them. Reports come from the cache or from a worker thread that sets the reports
 * field and then signals uiHandler. Bus events restart polling with a forced fetch, and onDestroy
 * resets the static state.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovia.viaprotect.agent.ViaProtectAgentApplication;
import com.belnovia.viaprotect.agent.activities.NotificationsActivity;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.MessageProtos.Messages;
import com.belnovia.viaprotect.model.ReportItem;
import com.belnovia.viaprotect.model.Risk;
import com.belnovia.viaprotect.model.reponse.ReportListResponse;
import com.belnovia.viaprotect.model.request.ReportListRequest;
import com.belnovia.viaprotect.model.request.RiskReportRequest;

import java.io.UnsupportedEncodingException;
import java.util.List;

import sensors.FilterableException;
import sensors.DebugMode;
import sensors.AppEvents;
import sensors.CommonValues;
import sensors.ReportPagerActivity;
import sensors.RiskReportActivity;
import sensors.AppEnvironment;
import sensors.UiUtils;
import sensors.ScoreArcView;
import sensors.ApiClient;
import sensors.ClassLoaderHelper;
import sensors.PrefsManager;
import sensors.Logger;
import sensors.ActionBarController;
import sensors.ActionBarHost;
import sensors.ServerException;
import sensors.PlayServicesHelper;
import sensors.ContextFactory;
import sensors.RelativeTimeFormatter;
import sensors.AnalyticsEvent;

public class HomeFragment extends BaseFragment
{
    /**
     * With a 5000 ms step and a 300000 ms limit, a fresh poll makes at most 60 fetching ticks
     * (waitElapsed 0 through 295000). The 61st tick shows whatever it has.
     */
    private static final int POLL_DELAY_MS = 5000;
    private static final int POLL_TIMEOUT_MS = 60 * 1000 * 5;

    /**
     * Message codes that the report worker thread sends to uiHandler.
     */
    private static final int REPORTS_LOADED = 3;
    private static final int ERROR_REPORTS_LOADING = 4;

    /**
     * Request code for the Play services recovery dialog, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_PLAY_SERVICES_USER_RECOVERABLE_ERROR = 1001;

    /**
     * While true, reports are read from PrefsManager first and saved back after each fetch. No
     * shown code changes it.
     */
    private boolean cacheEnabled = true;
    /**
     * Written by the worker thread in fetchReportList and read on the main thread in onResume and
     * uiHandler.
     */
    private List<ReportItem> reports;
    private RelativeTimeFormatter timeFormatter;
    /**
     * These fields are static, so every instance shares them and they outlive a fragment.
     * showRiskScoreError is set when a fetch failed or isRiskComplete judged the score stale.
     * riskReady means no further fetch is needed. waitElapsed counts the polling time used so far.
     */
    private static boolean showRiskScoreError = false;
    private static boolean riskReady = false;
    private static int waitElapsed;

    /**
     * Tracks the please-wait animation so that the call to setRiskLoading(true) on each tick does
     * not restart it midway.
     */
    private static boolean animationRunning = false;

    /**
     * One polling step. It reposts itself while the risk is not ready and time remains. Otherwise
     * it hands over to updateRiskView.
     */
    public class PollTick implements Runnable
    {
        /**
         * True when polling starts from a bus event. Each fetch then goes to the server even if a
         * stored risk exists.
         */
        private boolean forceRefresh;

        public PollTick(boolean forceRefresh)
        {
            this.forceRefresh = forceRefresh;
        }

        @Override
        public void run()
        {
            // A null handler means stopPolling has already run, so a late tick does nothing.
            if (pollHandler != null)
            {
                if (!riskReady && waitElapsed < POLL_TIMEOUT_MS)
                {
                    setRiskLoading(true);
                    refreshRiskScore(forceRefresh);
                    // refreshRiskScore can reach updateRiskView and stopPolling inside this tick,
                    // which nulls the handler. Without this check the repost would fail or keep
                    // polling alive.
                    if (pollHandler != null)
                    {
                        pollHandler.postDelayed(this, POLL_DELAY_MS);
                    }
                    // Counts only ticks that fetched. Example: after 3 ticks waitElapsed is 15000.
                    waitElapsed += POLL_DELAY_MS;
                }
                else
                {
                    // Reached once a fetch has marked the risk ready or the 5 minutes are used up.
                    // updateRiskView shows the risk or the NA placeholder and stops polling.
                    updateRiskView();
                }
            }
        }
    }

    /**
     * Nulling the handler is also the "not polling" signal that the two onEvent methods test
     * before starting a new poll.
     */
    private void stopPolling()
    {
        if (pollHandler != null)
        {
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler = null;
        }
    }

    private Handler pollHandler;
    private PollTick pollRunnable;
    private Thread riskFetch;

    /**
     * Built on the main thread with the default constructor, so it runs messages on the main
     * looper. It also carries syncTextUpdater.
     */
    private final Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A message can arrive after the fragment has left its activity, and the views must
            // not be touched then.
            if (getActivity() != null)
            {
                switch (msg.what)
                {
                    case REPORTS_LOADED:
                        setReportsLoading(false);
                        // The worker thread sets reports in fetchReportList before it sends this
                        // message, unless the server had no message (then reports stays unset).
                        if (reports != null) populateReports(reports);
                        break;
                    case ERROR_REPORTS_LOADING:
                        setReportsLoading(false);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Holds the widgets of one report row. createReportView stores it as that row's tag.
     */
    public static class ReportItemVH
    {
        ImageView icon;
        TextView subTitle;
        TextView badge;
        TextView title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Saves the latest sync time and ends the once-a-second text updater with the view.
        PrefsManager.getInstance().setUploadDataLastUploaded(lastSyncTime);
        uiHandler.removeCallbacks(syncTextUpdater);
    }

    private Animation pleaseWaitAnimation;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must implement ActionBarHost, or this cast throws.
        ActionBarController ab = ((ActionBarHost) getActivity()).getActionBarController();
        ab.setShowHome(true);
        ab.setLogo(R.drawable.action_bar_logo_mark);
        ab.setShowTitle(false);

        lastSyncTime = PrefsManager.getInstance().getUploadDataLastUploaded();
        timeFormatter = ContextFactory.create(getActivity().getApplicationContext());
		statusMessage = (TextView) view.findViewById(R.id.status_message);

        reportsContainer = (LinearLayout) view.findViewById(R.id.reports_container);
        reportsListProgress = view.findViewById(R.id.reports_list_progress);
        reportsShadow = view.findViewById(R.id.reportsShadow);
		
		riskReportContainer = view.findViewById(R.id.riskReportContainer);
        riskParentContainer = riskReportContainer.findViewById(R.id.riskParentContainer);
        pleaseWaitContainer = riskReportContainer.findViewById(R.id.pleaseWaitContainer);
        pleaseWaitTitle = (TextView)pleaseWaitContainer.findViewById(R.id.please_wait_main_title);

        // The card starts in the please-wait state until updateRiskView or setRiskLoading(false)
        // switches it.
        riskParentContainer.setVisibility(View.GONE);
        pleaseWaitContainer.setVisibility(View.VISIBLE);

        riskLearnMoreContainer = riskParentContainer.findViewById(R.id.riskLearnMoreContainer);

        pleaseWaitAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.please_wait_animation);
        // Keeps the animation's last frame after it ends, instead of snapping back.
        pleaseWaitAnimation.setFillAfter(true);
        pleaseWaitAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
               HomeFragment.animationRunning = true;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                HomeFragment.animationRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation){}

        });

        riskMessage = (TextView)view.findViewById(R.id.riskMsg);
        riskMessage.setVisibility(View.GONE);

        riskLevelText = (TextView)view.findViewById(R.id.riskLevel);

        riskSeekArc = (ScoreArcView) view.findViewById(R.id.riskSeekArc);

        riskScoreText = (TextView)view.findViewById(R.id.riskScore);
        riskScoreText.setVisibility(View.GONE);

        riskTitle = (TextView)view.findViewById(R.id.riskTitle);

        riskSeekArc.setEnabled(false);

        // Fills the text once now, then syncTextUpdater refreshes it every 1000 ms.
        updateLastSyncText(PrefsManager.getInstance().getUploadDataLastUploaded());
        uiHandler.postDelayed(syncTextUpdater, 1000);

        riskParentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full risk report only once a risk object exists, and passes the error
                // flag so that screen can show the same warning.
                if (risk!=null) {

                    ViaProtectAgentApplication.getInstance().getTracker().send(new AnalyticsEvent.AnalyticsEventBuilder()
                            .setCategory("Home")
                            .setAction("View")
                            .setLabel("Learn More")
                            .build());
                    Intent riskReportIntent = new Intent(getActivity(), RiskReportActivity.class);
                    riskReportIntent.putExtra("showRiskScoreError", showRiskScoreError);
                    startActivityClearTop(riskReportIntent);
                }
            }
        });

        // Parallel arrays: the report id at index i maps to the activity class name at the same
        // index, read by getReportActivity.
        nativeReportIds = getResources().getStringArray(R.array.native_reports_ids);
        nativeReportActivities = getResources().getStringArray(R.array.native_reports_activities);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The result is ignored here. The call only informs the user or offers the recovery
        // dialog.
        checkPlayServices();

        layoutInflater = LayoutInflater.from(getActivity());
        // With caching on, a stored list is shown without a network call, and a fetch runs only if
        // nothing is stored.
        if (cacheEnabled) {
            loadReports(false);
        }
        else {
            loadReports(true);
        }
    }

    /**
     * Delivered by the event bus that onCreate registers this fragment with.
     */
    public void onEvent(AppEvents.QueueChangedEvent event)
    {
        // syncTextUpdater shows this new timestamp within about a second.
        lastSyncTime = event.timestamp;
        if ("deviceInfo".equals(event.message))
        {
            // Starts a poll only if none is running. It is forced so that the risk stored earlier
            // does not end the poll before the new score is fetched.
            if (pollHandler == null) {
                //we just uploaded the device info so initiate another request for the score
                riskReady = false;
                showRiskScoreError = false;
                waitElapsed = 0;
                animationRunning = false;
                pollHandler = new Handler();
                pollRunnable = new PollTick(true);
                pollHandler.post(pollRunnable);

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events reach the fragment across view
        // recreation.
        session.register(this);
    }

    @Override
    public void onDestroy()
    {
        session.unregister(this);

        // The shared static flags are reset so that the next instance starts polling from zero.
        stopPolling();
        animationRunning = false;
        waitElapsed = 0;
        riskReady = false;
        showRiskScoreError = false;

        super.onDestroy();
    }

    public void onResume()
    {
        // A stored risk is shown directly. Without one, a non-forced poll starts, and it stops as
        // soon as a stored risk appears.
        risk = PrefsManager.getInstance().getRisk(false);
        if (risk != null)
        {
            updateRiskView();
        }
        else
        {
            riskReady = false;
            showRiskScoreError = false;
            animationRunning = false;
            // Any earlier poll is stopped before a new handler replaces it, so two chains never
            // run at once.
            stopPolling();
            waitElapsed = 0;
            pollHandler = new Handler();
            pollRunnable = new PollTick(false);
            pollHandler.post(pollRunnable);
        }
        // A list already in memory is redrawn. Otherwise a background fetch starts and fills the
        // list later through uiHandler.
        if (cacheEnabled && reports != null)
        {
            populateReports(reports);
        }
        else
        {
            loadReports(true);
            if (reports != null)
            {
                populateReports(reports);
            }
        }
        super.onResume();
    }

    private Risk risk;

    private LinearLayout reportsContainer;

    private TextView statusMessage;
    private View reportsListProgress;
    private View reportsShadow;
	
	private View riskReportContainer;
    private View riskParentContainer;
    private View pleaseWaitContainer;
    private View riskLearnMoreContainer;
    private ScoreArcView riskSeekArc;
    private TextView riskMessage;
    private TextView riskTitle;
    private TextView riskLevelText;
    private TextView riskScoreText;
    private TextView pleaseWaitTitle;
    private LayoutInflater layoutInflater;

    private long lastSyncTime;

    /**
     * A positive time is shown as relative text. Otherwise the stored upload time is tried, and if
     * that is also 0 or less the "not started" text is shown.
     */
    private void updateLastSyncText(long time)
    {
        String lastSync;
        if(time > 0)
        {
            lastSync = getString(R.string.home_last_sync, timeFormatter.format(time));
        }
        else
        {
            long lastUploaded = PrefsManager.getInstance().getUploadDataLastUploaded();
            if(lastUploaded > 0) {
                lastSync = getString(R.string.home_last_sync, timeFormatter.format(lastUploaded));
            } else {
                lastSync = getString(R.string.home_upload_status_no_started);
            }
        }
        // This runs from a delayed Runnable and can fire after the fragment is detached.
        if (getActivity() != null){
            statusMessage.setText(lastSync);
        }
    }


    private Runnable syncTextUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain stops rescheduling once the fragment is hidden, and onViewCreated starts
            // it again.
            if(isVisible()) {
                updateLastSyncText(lastSyncTime);
                uiHandler.postDelayed(syncTextUpdater, 1000);
            }
        }
    };

    /**
     * Returns false for any result other than success. A recoverable error gets the system dialog
     * and any other error gets a toast.
     */
    private boolean checkPlayServices() {
        int resultCode = PlayServicesHelper.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != PlayServicesHelper.SUCCESS) {
            if (PlayServicesHelper.isUserRecoverableError(resultCode)) {
                //show play services update dialog
                showPlayServicesErrorDialog(resultCode);

            }
            else {
                //error not recoverable. Inform user and continue
                Toast.makeText(getActivity(), R.string.msg_google_play_services_device_not_supported, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * The cancel listener only logs. A result from the dialog's activity comes back through
     * onActivityResult with the request code 1001.
     */
    void showPlayServicesErrorDialog(final int errorCode) {
        Dialog dialog = PlayServicesHelper.getErrorDialog(errorCode, getActivity(), REQUEST_CODE_PLAY_SERVICES_USER_RECOVERABLE_ERROR, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                //log the cancelling of the dialog.
                Logger.debug("GooglePlayServices User recoverable error dialog cancelled from code:" + errorCode);
            }
        });
        dialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PLAY_SERVICES_USER_RECOVERABLE_ERROR:
                // Only a cancelled recovery gets a toast. Other result codes pass silently.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), R.string.msg_google_play_services_not_installed, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears the container first so that repeated calls do not duplicate rows. Only the last row
     * hides its divider, and an empty list leaves the container empty.
     */
    private void populateReports(List<ReportItem> reports)
    {
        reportsContainer.removeAllViews();
        View view;
        for (int i = 0; i < reports.size(); i++)
        {
            ReportItem report = reports.get(i);
            if (i == (reports.size() - 1))
            {
                view = createReportView(report, true);
            }
            else
            {
                view = createReportView(report, false);
            }

            reportsContainer.addView(view);
        }
    }

    /**
     * Switches the card between the please-wait view and the score view. The card is clickable
     * only when the score is shown.
     */
    private void setRiskLoading(boolean loading)
    {
        pleaseWaitContainer.setVisibility(loading ? View.VISIBLE : View.GONE);

        if (!loading)
        {
            pleaseWaitTitle.clearAnimation();
        }
        else
        {
            // Starting the animation again while it runs would restart it on every 5-second tick.
            if (!animationRunning)
            {
                pleaseWaitTitle.startAnimation(pleaseWaitAnimation);
            }
        }

        riskParentContainer.setVisibility(loading ? View.GONE : View.VISIBLE);

        riskReportContainer.setClickable(!loading);
        riskParentContainer.setClickable(!loading);
        pleaseWaitContainer.setClickable(false);

        riskReportContainer.invalidate();
    }

    /**
     * The spinner and the list with its shadow are shown in turn, never together.
     */
    private void setReportsLoading(boolean loading)
    {
        reportsListProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        reportsContainer.setVisibility((!loading ? View.VISIBLE : View.GONE));
        reportsShadow.setVisibility(!loading ? View.VISIBLE : View.GONE);
    }

    /**
     * There are three outcomes. A stored risk that is not being forced is marked ready and shown.
     * A failed earlier attempt clears its error flag and shows the placeholder. In every other
     * case the risk is fetched on a new thread, unless the previous fetch is still running, and
     * the next tick reads the result through the static flags.
     */
    protected void refreshRiskScore(boolean forceFetch)
    {
        risk = PrefsManager.getInstance().getRisk(false);
        Logger.debug("risk: " + risk + ", force: " + forceFetch);
        // A stored risk ends polling only when the fetch is not forced.
        if (risk != null && !forceFetch)
        {
            riskReady = true;
            updateRiskView();
        }
        else if (risk == null && showRiskScoreError && riskReady) { //if we already tried and got a response that was invalid
            showRiskScoreError = false;
            updateRiskView();
        }
        else
        {
            Runnable getRisk = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        fetchRiskReport();
                    }
                    catch (Exception e)
                    {
                        Logger.error("Error getting risk score", e);
                        // A failed fetch clears the stored risk and sets both flags. The next tick
                        // then skips fetching and updateRiskView shows the NA card with the error
                        // message.
                        risk = null;
                        PrefsManager.getInstance().setRisk(risk);
                        showRiskScoreError = true;
                        riskReady = true;
                    }
                }
            };
            // Only one risk fetch runs at a time. If the server takes longer than a tick, later
            // ticks skip starting a new thread.
            if (riskFetch == null || !riskFetch.isAlive())
            {
                riskFetch = new Thread(getRisk);
                riskFetch.start();
            }
        }
    }

    protected void loadReports(boolean forceReload)
    {
        ReportListResponse response = PrefsManager.getInstance().getReports();

        if (!cacheEnabled)
            response = PrefsManager.getInstance().getReports();

        // Example: with a cached response and forceReload false, the list is drawn at once. With
        // true, the spinner shows and a worker thread refetches.
        if (response != null && !forceReload)
        {
            reports = response.getReports();
            populateReports(reports);
        }
        else
        {
            setReportsLoading(true);
            Runnable loadReports = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        fetchReportList();
                        // Sent even when the server returned no messages. reports then keeps its
                        // earlier value and uiHandler redraws it if it is set.
                        uiHandler.sendMessage(uiHandler.obtainMessage(REPORTS_LOADED));
                    }
                    catch (Exception e)
                    {
                        Logger.error("Error getting reports", e);
                        uiHandler.sendMessage(uiHandler.obtainMessage(ERROR_REPORTS_LOADING));
                    }
                }
            };
            new Thread(loadReports).start();
        }
    }

    /**
     * Bit flags that the server combines in Risk.getIncompleteness. Example: 6 means NOT_CURRENT
     * plus ALL_SIGNALS_DATED.
     */
    public static class RiskScoreIncomplenessConstants
    {
        public static final int MISSING_DATA = (1 << 0);
        public static final int NOT_CURRENT = (1 << 1);
        public static final int ALL_SIGNALS_DATED = (1 << 2);
        public static final int LESS_THAN_TWENTY_FOUR_HOURS = (1 << 3);
        public static final int LESS_THAN_SIX_HOURS = (1 << 4);
    }

    private String[] nativeReportIds;
    private String[] nativeReportActivities;
    /**
     * Compares ids case-insensitively and returns the first match, or null when the id is not
     * listed.
     */
    protected String getReportActivity(String reportId)
    {
        for (int i = 0 ; i < nativeReportIds.length; i++)
        {
            if (nativeReportIds[i].equalsIgnoreCase(reportId))
                return nativeReportActivities[i];
        }
        return null;
    }

    /**
     * Reads only the first message from the server, turns it into a JSON string through a class
     * looked up at run time, parses it into the report list and caches it.
     */
    protected void fetchReportList() throws FilterableException, ServerException
    {
        try
        {
            ReportListRequest reportListRequest = new ReportListRequest();
            Messages messages = ApiClient.getInstance().fetchMessages(reportListRequest.getTargetUrl());

            if (messages.getMessageCount() > 0)
            {
                // the message decoder is looked up by class name at run time
                String messageKey = "o.dE";
                Object message;
                try
                {
                    // A static no-argument method returns the decoder object. The catch rethrows
                    // the cause, so the underlying exception surfaces instead of the reflection
                    // wrapper.
                    message = ClassLoaderHelper.findClass(messageKey).getMethod("\u02ca").invoke(null);
                }
                catch (Throwable e)
                {
                    throw e.getCause();
                }
                Messages.Message reportListMessage = messages.getMessage(0);
                Object messageString;
                try
                {
                    // An instance method of the same class takes the message. Its result is cast
                    // to String and parsed as JSON.
                    messageString = ClassLoaderHelper.findClass(messageKey).getMethod("\u02ca", Messages.Message.class).invoke(message, reportListMessage);
                }
                catch (Throwable e)
                {
                    throw e.getCause();
                }
                ReportListResponse reportList = AppEnvironment.getInstance().getJsonParser().fromJson((String)messageString, ReportListResponse.class);
                reports = reportList.getReports();
                if (cacheEnabled)
                {
                    PrefsManager.getInstance().setReports(reportList);
                }
            }
        }
        catch (Throwable thrown)
        {
            // Throwables pass through unwrapped. The Runnable in loadReports catches Exceptions
            // and reports them as ERROR_REPORTS_LOADING.
            throw HomeFragment.<RuntimeException>sneakyThrow(thrown);
        }
    }

    /**
     * Runs on the risk fetch thread and overwrites the shared risk field even when the response is
     * unsuccessful. Only a successful risk is stored, and riskReady is set from its completeness.
     * Otherwise polling retries on later ticks until the time runs out.
     */
    protected void fetchRiskReport() throws UnsupportedEncodingException, FilterableException, ServerException
    {
        RiskReportRequest request = new RiskReportRequest(getActivity().getApplicationContext());
        risk = ApiClient.getInstance().execute(request, Risk.class);

        if ((risk != null) && (risk.isSuccessful()))
        {
            riskReady = isRiskComplete(risk);
            PrefsManager.getInstance().setRisk(risk);
        }
    }

    /**
     * A refreshed score restarts a forced risk poll, unless one is running, and always reloads the
     * report list from the server.
     */
    public void onEvent(AppEvents.ScoreRefreshed event)
    {
        if (pollHandler == null) {
            riskReady = false;
            showRiskScoreError = false;
            waitElapsed = 0;
            animationRunning = false;

            pollHandler = new Handler();
            pollRunnable = new PollTick(true);
            pollHandler.post(pollRunnable);
        }
        loadReports(true);
    }

    /**
     * Maps the incompleteness bits to "done" and sets the error flag along the way. Example: 0 is
     * done. 1 (MISSING_DATA) keeps polling with no error. 2, 8 or 16 keeps polling and flags an
     * error. 4 alone is done. 5 counts as MISSING_DATA, because that bit is checked first.
     */
    private boolean isRiskComplete(Risk risk)
    {
        if (risk != null)
        {

            int incompleteness = risk.getIncompleteness();


            // The flag is reset first, so a stale warning from an earlier score does not stick to
            // a newer one.
            showRiskScoreError = false;
            if (incompleteness == 0)
            {
                return true;
            }
            if ((incompleteness & RiskScoreIncomplenessConstants.MISSING_DATA) != 0)
            {
                return false;
            }
            else if (((incompleteness & RiskScoreIncomplenessConstants.LESS_THAN_SIX_HOURS) != 0) ||
                    ((incompleteness & RiskScoreIncomplenessConstants.LESS_THAN_TWENTY_FOUR_HOURS) != 0) ||
                    ((incompleteness & RiskScoreIncomplenessConstants.NOT_CURRENT) != 0)) {
                showRiskScoreError = true;
                return false;
            }
            else if ((incompleteness & RiskScoreIncomplenessConstants.ALL_SIGNALS_DATED) != 0) {
                return true;
            }
        }
        return false;
    }

    private void updateRiskView()
    {
        // Both branches stop polling, so a call to this method ends the poll only while the
        // fragment is attached.
        if (getActivity() != null)
        {
            if (risk != null) {

                stopPolling();

                setRiskLoading(false);

                final String level = risk.getLevel();
                int riskScore = risk.getScore();

                // A score of -1 means no score: NA text, a grey arc with no progress colour, the
                // "unavailable" level text, and no "learn more" link.
                if (riskScore == -1) {
                    riskScoreText.setText("NA");
                    riskSeekArc.setArcColor(getResources().getColor(R.color.dashboard_grey));
                    riskSeekArc.setProgressColor(getResources().getColor(android.R.color.transparent));
                }
                else
                {
                    riskScoreText.setText(Integer.toString(riskScore));
                    int color = UiUtils.getScoreColor(level, getActivity().getApplicationContext());
                    int backgroundColor = UiUtils.getScoreBackgroundColor(level, getActivity().getApplicationContext());
                    riskSeekArc.setArcColor(backgroundColor);
                    riskSeekArc.setProgressColor(color);
                }

                riskSeekArc.setProgress(riskScore);

                riskScoreText.setVisibility(View.VISIBLE);

                // When flagged, the explanatory message replaces the level and title lines.
                if (showRiskScoreError)
                {
                    riskLevelText.setVisibility(View.GONE);
                    riskTitle.setVisibility(View.GONE);

                    riskMessage.setVisibility(View.VISIBLE);
                }
                else
                {
                    riskMessage.setVisibility(View.GONE);

                    riskLevelText.setVisibility(View.VISIBLE);
                    riskTitle.setVisibility(View.VISIBLE);
                }

                if (riskScore == -1)
                {
                    riskLevelText.setText(getString(R.string.unavailable));
                    riskLevelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.risk_error_unavailable_size));

                    riskLearnMoreContainer.setVisibility(View.GONE);
                    riskParentContainer.setClickable(false);

                }
                else
                {
                    // WEAK and POOR levels both show the high-risk text. Any other level is
                    // formatted into the title string.
                    if (CommonValues.Level.WEAK.toString().equalsIgnoreCase(level) ||
                            CommonValues.Level.POOR.toString().equalsIgnoreCase(level))
                    {
                        riskLevelText.setText(getString(R.string.risk_high));
                    }
                    else
                    {
                        riskLevelText.setText(getString(R.string.reports_risk_title, level));
                    }
                    riskLevelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.risk_error_valid_size));

                    riskLearnMoreContainer.setVisibility(View.VISIBLE);
                    riskParentContainer.setClickable(true);
                }
            } else {

                // Without a risk, the card shows the same NA state as a score of -1, plus the
                // message line.
                stopPolling();

                setRiskLoading(false);

                riskScoreText.setText("NA");
                riskSeekArc.setArcColor(getResources().getColor(R.color.dashboard_grey));
                riskSeekArc.setProgressColor(getResources().getColor(android.R.color.transparent));

                riskSeekArc.setProgress(-1);

                riskScoreText.setVisibility(View.VISIBLE);

                riskLevelText.setVisibility(View.GONE);
                riskTitle.setVisibility(View.GONE);

                riskMessage.setVisibility(View.VISIBLE);

                riskLearnMoreContainer.setVisibility(View.GONE);
                riskParentContainer.setClickable(false);
            }
        }
    }

    private View createReportView(final ReportItem item, boolean last)
    {
        final View view = layoutInflater.inflate(R.layout.element_report, null);

        final ReportItemVH vh = new ReportItemVH();
        vh.icon = (ImageView) view.findViewById(R.id.report_item_icon);

        vh.subTitle = (TextView) view.findViewById(R.id.report_item_sub_title);
        vh.badge = (TextView) view.findViewById(R.id.report_item_badge);
        vh.title = (TextView) view.findViewById(R.id.report_item_title);
        view.setTag(vh);

        vh.title.setText(item.getTitle());
        vh.subTitle.setText(item.getText());

        // Known report ids, matched case-insensitively, get an icon. The first three also
        // overwrite the item's url and type, which the pager path below uses.
        if("mobile.report.network.countries".equalsIgnoreCase(item.id))
        {
            vh.icon.setImageResource(R.drawable.icon_reports_countries);
            item.url = "/mobile/v1/report/country";
            item.setType(0);
        }
        else if("mobile.report.network.protocols".equalsIgnoreCase(item.id))
        {
            vh.icon.setImageResource(R.drawable.icon_reports_datasecurity);
			vh.title.setText(getResources().getString(R.string.data_security));
            item.url = "/mobile/v1/report/data-security";
            item.setType(2);
        }
        else if("mobile.report.network.organizations".equalsIgnoreCase(item.id))
        {
            vh.icon.setImageResource(R.drawable.icon_reports_org);
            item.url = "/mobile/v1/report/organization";
            item.setType(1);
        } else if ("mobile.report.securityfeed".equalsIgnoreCase(item.id))
        {
            vh.icon.setImageResource(R.drawable.icon_reports_securityfeed);
        }

        if (last)
        {
            view.findViewById(R.id.report_item_divider).setVisibility(View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Items with an api and an id listed as a native report open that activity with
                // the full URL. A missing class is only logged, and the click then ends without
                // the fallback.
                if (!TextUtils.isEmpty(item.api))
                {
                    String cls = getReportActivity(item.id);
                    if (!TextUtils.isEmpty(cls))
                    {
                        String url = DebugMode.getInstance().getServerConfig().getBaseUrl().toString() + "/" + item.api;
                        try
                        {
                            Intent intent = new Intent(getActivity(), Class.forName(cls));
                            intent.putExtra("EXTRA_API_URL", url);
							// The "Encrypted traffic" title is replaced by the localized
							// data-security heading.
							if (item.title.equalsIgnoreCase("Encrypted traffic"))
							{
								intent.putExtra("EXTRA_HEADING_TEXT", getResources().getString(R.string.data_security));
							}
							else
							{
								intent.putExtra("EXTRA_HEADING_TEXT", item.title);
							}
                            startActivityClearTop(intent);
                        }
                        catch (ClassNotFoundException e1)
                        {
                            Logger.debug("Dev only exception: " + e1.getMessage());
                        }
                        return;
                    }
                }

                // Unlike the case-insensitive id checks above, this check is case-sensitive. Other
                // items open the report pager at the base URL plus the item url.
                if (item.id.equals("mobile.report.securityfeed"))
                {
                    Intent intent = NotificationsActivity.createIntent(getActivity(), getString(R.string.title_notifications));
                    startActivity(intent);
                }
                else
                {

                    String url = DebugMode.getInstance().getServerConfig().getBaseUrl().toString() + "/" + item.getUrl();
                    Intent intent = ReportPagerActivity.createIntent(getActivity(), item.getTitle(), url, item.getText(), item.getType());

						if (item.getTitle().equalsIgnoreCase("Encrypted traffic"))
						{
							intent = ReportPagerActivity.createIntent(getActivity(), getResources().getString(R.string.data_security), url, item.getText(), item.getType());
						}

                    startActivityClearTop(intent);
                }
            }
        });
        return view;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
