/*
 * Shows one security-feed notification in detail and lets the user act on it. The item either
 * arrives whole in the arguments and is bound at once, or arrives as an id that
 * GetNotificationsItemAsyncTask fetches in the background before bindNotification fills the views.
 * Bottom-bar taps reach onAction, which branches into settings, link, uninstall, share and
 * notify-developer paths. On an "ok" status, the notify path (PostNotifyDeveloperAsyncTask) opens
 * a dialog whose email, tweet and review buttons all go through one click listener. Tweets go to
 * the Twitter app when it can take them, and otherwise to an in-app editor after
 * TwitterAuthenticator signs in.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovia.viaprotect.agent.ViaProtectAgentApplication;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.NotificationItem;
import com.belnovia.viaprotect.model.reponse.NotificationDetailsResponse;
import com.belnovia.viaprotect.model.reponse.NotifyDeveloperResponse;
import com.belnovia.viaprotect.model.request.NotificationsDetailsRequest;
import com.belnovia.viaprotect.model.request.SecurityFeedNotifyDeveloperRequest;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sensors.AppEnvironment;
import sensors.ByteCodec;
import sensors.ApiClient;
import sensors.ActionBarController;
import sensors.ActionBarHost;
import sensors.AnalyticsEvent;
import sensors.DebugMode;
import sensors.IconMapper;
import sensors.ImageCache;
import sensors.IntentFactory;
import sensors.Logger;
import sensors.NetworkImageView;
import sensors.ProtectException;
import sensors.RequestQueue;
import sensors.RequestQueues;
import sensors.SecurityFeedBottomBar;
import sensors.TwitterAuthenticator;
import sensors.TwitterDialog;
import sensors.TwitterDialogException;

/**
 * Serves as the bottom bar's action listener. bindNotification registers it, so onAction only
 * fires once an item is bound and the notification field is set.
 */
public class NotificationDetailsFragment extends BaseFragment implements SecurityFeedBottomBar.ActionListener {

    /**
     * Taken from the "EXTRA_NOTIFICATION_ID" argument. When non-empty, it selects the network
     * fetch path in onViewCreated.
     */
    private String notificationId;
    /**
     * The item every handler reads. It comes from the arguments, or is replaced by the fetched
     * item in onDetailsLoaded just before binding.
     */
    private NotificationItem notification;
    /**
     * True when the passed item's title equals the welcome title string, ignoring case. It hides
     * the section headings and the bottom bar and titles the action bar "Announcement".
     */
    private boolean isWelcome;

    /**
     * Loads the image URL into iconView for APP-type items, backed by the small in-memory bitmap
     * cache built in onCreate.
     */
    private ImageCache imageCache;
    private RequestQueue requestQueue;
    /**
     * Captured in onCreateView and then used by most later calls, including the async task
     * callbacks and the Twitter listener.
     */
    private FragmentActivity activity;

    private View errorContainer;
    private View loadingContainer;
    private View detailsContainer;
    private SecurityFeedBottomBar bottomBar;

    private TextView titleView;
    private TextView dateView;
    private TextView descriptionView;
    private NetworkImageView iconView;
    private TextView recommendationView;
    private TextView learnMoreView;

    private TwitterAuthenticator twitterAuthenticator;

    /**
     * Holds the most recently shown request-fix dialog so the shared click listener can dismiss
     * it.
     */
    private AlertDialog dialog;

    /**
     * Handles the four dialog buttons. dismiss runs before the switch, so every button, including
     * OK, closes the dialog first. Email and tweet read a Boolean tag set by showRequestFixDialog
     * that chooses "Thank Developer" over "Request a Fix".
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();

            switch (view.getId()) {
                case R.id.okButton:
                    break;
                case R.id.emailButton:
                {
                    // The tag is unboxed in the next lines, so this case relies on
                    // showRequestFixDialog having tagged the button.
                    Boolean thankDev = (Boolean)view.getTag();

                    // The category joins the current action bar title and the item's main title:
                    // section S and title T give "S: T".
                    String section = ((ActionBarHost)activity).getActionBarController().getTitle().toString();
                    String title = notification.body.mainTitle;
                    String action = thankDev ? "Thank Developer" : "Request a Fix";
                    String category = section + ": " + title;

                    Logger.debug("**** NotificationDetailsFragment: " + category + "/" + action + "/" + "Email");

                    ViaProtectAgentApplication.getInstance().getTracker().send(new AnalyticsEvent.AnalyticsEventBuilder()
                                    .setCategory(category)
                                    .setAction(action)
                                    .setLabel("Email")
                                    .build());

                    // Analytics is sent before the composer opens, so the event is recorded even
                    // if the user backs out of the email.
                    sendEmail(thankDev);
                }
                    break;
                case R.id.tweetButton:
                {
                    Boolean thankDev = (Boolean)view.getTag();

                    String section = ((ActionBarHost)activity).getActionBarController().getTitle().toString();
                    String title = notification.body.mainTitle;
                    String action = thankDev ? "Thank Developer" : "Request a Fix";
                    String category = section + ": " + title;

                    Logger.debug("**** NotificationDetailsFragment: " + category + "/" + action + "/" + "Tweet");

                    ViaProtectAgentApplication.getInstance().getTracker().send(new AnalyticsEvent.AnalyticsEventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel("Tweet").build());

                    shareOnTwitter(thankDev);
                }
                    break;
                case R.id.reviewButton:
                {
                    // The review button carries no tag, so a missing tag counts as a fix request
                    boolean thankDev = Boolean.TRUE.equals(view.getTag());

                    String section = ((ActionBarHost)activity).getActionBarController().getTitle().toString();
                    String title = notification.body.mainTitle;
                    String action = thankDev ? "Thank Developer" : "Request a Fix";
                    String category = section + ": " + title;

                    Logger.debug("**** NotificationDetailsFragment: " + category + "/" + action + "/" + "Write a Review");

                    ViaProtectAgentApplication.getInstance().getTracker().send(new AnalyticsEvent.AnalyticsEventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel("Write a Review").build());

                    // Opens the item's info link, the same target that UPDATE and RE_INSTALL use
                    // in onAction.
                    final Intent intent = IntentFactory.createViewIntent(notification.body.infoLink);
                    activity.startActivity(intent);
                }
                    break;
            }
        }
    };

    /**
     * Builds the tweet text from a template, then hands it to the Twitter app when the intent can
     * reach it, or otherwise to the in-app share editor, signing in first if needed.
     */
    private void shareOnTwitter(boolean thankDev)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        NotificationItem.NotificationBody body = notification.body;
        String twitterHandle = body.twitterHandle;
        // After this, a handle always starts with ".", so "acme" becomes ".acme" and ".acme"
        // stays unchanged. A missing handle is left out of the text.
        if(TextUtils.isEmpty(twitterHandle))
        {
            twitterHandle = "";
        }
        else if(!body.twitterHandle.startsWith("."))
        {
            twitterHandle = "." + body.twitterHandle;
        }

        // Starts null, so the branch below always runs and the text always comes from one of the
        // two string templates.
        String text = null;
        if(TextUtils.isEmpty(text))
        {
            if(thankDev)
            {
                text = getString(R.string.thank_dev_tweet_body, twitterHandle);
            }
            else
            {
                // The request-fix text also names the affected software, or the title when that is
                // empty, through getAffectedName.
                text = getString(R.string.req_fix_tweet_body, twitterHandle, getAffectedName());
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // When ByteCodec.canResolve reports that the Twitter package can take this send intent,
        // the intent is started directly with the prepared text.
        if(ByteCodec.canResolve(activity, "com.twitter.android", intent))
        {
            startActivity(intent);
        }
        else
        {
            // Created once and kept, so later tweets reuse its sign-in state.
            if (twitterAuthenticator == null) {
                twitterAuthenticator = new TwitterAuthenticator(activity);
            }

            if (!twitterAuthenticator.isAuthenticated()) {
                // The text is parked on the listener because sign-in reports back through
                // onComplete, which opens the editor with this same text.
                twitterListener.pendingText = text;
                twitterAuthenticator.authenticate(activity, twitterListener);
            } else {
                showShareEditor(text);
            }
        }
    }

    /**
     * Replaces this fragment with ShareEditFragment on the back stack. The editor's share task
     * tweets the edited message and then toasts a confirmation.
     */
    private void showShareEditor(String text) {
        // A null text falls back to the request-fix template, filled with the raw handle and the
        // detail title.
        if(text == null) {
            NotificationItem.NotificationBody body = notification.body;
            text = getString(R.string.req_fix_tweet_body, body.twitterHandle, body.detailTitle);
        }

        ShareEditFragment frag = ShareEditFragment.newInstance(text, getString(R.string.request_fix));
        frag.setShareTask(new ShareEditFragment.ShareRunnable() {

            @Override
            public void run() {
                twitterAuthenticator.tweet(this.messageBody);
                // The toast is posted through runOnUiThread, so it shows on the UI thread
                // whichever thread runs the share task.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AppEnvironment.getInstance().getContext(), R.string.tweet_sent, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
        // The back-stack entry lets the back button return from the editor to these details.
        trans.addToBackStack(frag.getClass().getName());
        trans.replace(R.id.fragmentContainer, frag);
        trans.commit();
    }

    /**
     * Creates the fragment from an id only. The details are then fetched from the server in
     * onViewCreated.
     */
    public static NotificationDetailsFragment newInstanceForId(String notificationId) {
        NotificationDetailsFragment frag = new NotificationDetailsFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_NOTIFICATION_ID", notificationId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Opens an email composer addressed to the item's email. The body names the vendor, or the
     * email address when vendor is null, and a fix request also names the affected software.
     */
    protected void sendEmail(boolean thankDev) {
        String to = notification.body.email;
        String subject = getString(thankDev ? R.string.thank_dev_email_subject : R.string.req_fix_email_subject);
        // Starts null, so the body always comes from a string template below.
        String body = null;
        String dest = notification.body.vendor == null ? notification.body.email : notification.body.vendor;
        if(TextUtils.isEmpty(body)) {
            body = thankDev ? getString(R.string.thank_dev_email_body, dest) : getString(R.string.req_fix_mail_body, dest, getAffectedName());
        }
        startActivity(IntentFactory.createEmailIntent(activity, to, subject, body));

    }

    /**
     * Passes the item whole as a Serializable, so onViewCreated binds it without a network call.
     */
    public static NotificationDetailsFragment newInstance(NotificationItem item) {
        NotificationDetailsFragment frag = new NotificationDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_NOTIFICATION", item);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The queue and cache are built once per fragment instance, before any view exists, so
        // bindNotification can use imageCache on either path.
        requestQueue = RequestQueues.newQueue(getActivity());
        imageCache = new ImageCache(requestQueue, new ImageCache.BitmapCache() {
            // With the default size measure, LruCache counts entries, so it holds at most ten
            // bitmaps; an eleventh evicts the least recently used one.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(10);

            @Override
            public void putBitmap(String key, Bitmap value) {
                cache.put(key, value);
            }

            @Override
            public Bitmap getBitmap(String key) {
                return cache.get(key);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored here because the async tasks and listeners use this reference instead of calling
        // getActivity later.
        activity = getActivity();
        return inflater.inflate(R.layout.fragment_notification_details, container, false /*attachedToRoot*/);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        dateView = (TextView) view.findViewById(R.id.NotificationDetailsDate);
        titleView = (TextView) view.findViewById(R.id.NotificationDetailsTitle);
        descriptionView = (TextView) view.findViewById(R.id.NotificationDetailsDesc);
        iconView = (NetworkImageView) view.findViewById(R.id.NotificationDetailsIcon);
        recommendationView = (TextView) view.findViewById(R.id.recommendationTextView);
        learnMoreView = (TextView) view.findViewById(R.id.learnMoreLinkView);
        learnMoreView.setVisibility(View.GONE);
        errorContainer = view.findViewById(R.id.NotificationDetailsErrorText_container);
        detailsContainer = view.findViewById(R.id.NotificationDetails_container);
        bottomBar = (SecurityFeedBottomBar) view.findViewById(R.id.securityFeedBottomBar);
        loadingContainer = view.findViewById(R.id.loading_container);

        // Each factory sets only one of these two arguments; the id check below decides which path
        // runs.
        notificationId = getArguments().getString("EXTRA_NOTIFICATION_ID", null);
        notification = (NotificationItem) getArguments().getSerializable("EXTRA_NOTIFICATION");

        // isWelcome is computed before any fetch, so it stays false on the id path, where
        // notification is still null here.
        isWelcome = false;

        if (notification != null && notification.title != null && notification.title.equalsIgnoreCase(getString(R.string.welcome_title))) {
            isWelcome = true;
        }

        if(isWelcome) {

            view.findViewById(R.id.vulneralbilityTitle).setVisibility(View.GONE);
            view.findViewById(R.id.recommendationTitle).setVisibility(View.GONE);
        } else {

            view.findViewById(R.id.vulneralbilityTitle).setVisibility(View.VISIBLE);
            view.findViewById(R.id.recommendationTitle).setVisibility(View.VISIBLE);
        }

        // A null or empty id means the item came in the arguments and is bound now. Otherwise the
        // task fetches it and binds it when the result arrives.
        if(TextUtils.isEmpty(notificationId))
        {
            bindNotification();
        }
        else
        {
            new GetNotificationsItemAsyncTask().execute();
        }
    }

    /**
     * Fills the views from notification and sets the action bar title from the vulnerability type.
     * notification and its body must be non-null here.
     */
    private void bindNotification()
    {
        titleView.setText(notification.title);
        descriptionView.setText(notification.body.primaryText);
        recommendationView.setText(notification.body.recommendation);

        // Registering here means bottom-bar actions only reach onAction once an item is bound.
        bottomBar.setActionListner(this);
        bottomBar.setItem(notification);

        bottomBar.setVisibility(View.VISIBLE);

        // timeStamp is read as milliseconds since the epoch and formatted with the default locale
        // and time zone, using a 12-hour clock with an AM/PM marker.
        final String pattern = "MMM dd, yyyy hh:mm a";
        final SimpleDateFormat format = new SimpleDateFormat(pattern);
        String date = format.format(new Date(notification.body.timeStamp));
        dateView.setText(date);

        // Non-APP types show a bundled icon chosen by IconMapper, while APP items load their image
        // URL through the cache.
        if (notification.getVuneralbilityType() != NotificationItem.VUL_TYPE.APP) {
            iconView.setDefaultImageResId(IconMapper.getVulnerabilityIcon(notification));
        } else {

            iconView.setImageUrl(notification.body.imageUrl, imageCache);
        }

        final ActionBarController actionBar = ((ActionBarHost) activity).getActionBarController();

        // Each check compares the raw type against an enum ordinal. At most one matches, and an
        // unmatched value leaves the title as it was.
        if (notification.body.vulnerabilityType == NotificationItem.VUL_TYPE.OS.ordinal()) {
            actionBar.setTitle(getString(R.string.risk_os));
        }

        if (notification.body.vulnerabilityType == NotificationItem.VUL_TYPE.APP.ordinal()) {
            actionBar.setTitle(getString(R.string.risk_app));
        }

        if (notification.body.vulnerabilityType == NotificationItem.VUL_TYPE.WIFI.ordinal()) {
            actionBar.setTitle(getString(R.string.risk_wifi));
        }

        if (notification.body.vulnerabilityType == NotificationItem.VUL_TYPE.INTERNET.ordinal()) {
            actionBar.setTitle(getString(R.string.risk_internet));
        }

        if (notification.body.vulnerabilityType == NotificationItem.VUL_TYPE.SETTINGS.ordinal()) {
            actionBar.setTitle(getString(R.string.risk_settings));
        }

        // Runs after the type titles, so "Announcement" overrides them for the welcome item.
        if(isWelcome) {
            bottomBar.setVisibility(View.GONE);
            actionBar.setTitle("Announcement");

        } else {
            bottomBar.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Error and details are mutually exclusive, and loading is always hidden.
     */
    public void showError(boolean enable) {
        errorContainer.setVisibility(enable ? View.VISIBLE : View.GONE);
        loadingContainer.setVisibility(View.GONE);
        detailsContainer.setVisibility(enable ? View.GONE : View.VISIBLE);

    }

    /**
     * Turning loading off reveals the details but leaves the error view as it was, so a later
     * showError(true) can still switch to it.
     */
    public void showLoading(boolean enable) {
        loadingContainer.setVisibility(enable ? View.VISIBLE : View.GONE);
        detailsContainer.setVisibility(enable ? View.GONE : View.VISIBLE);

        if (enable) {
            errorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the notification for notificationId off the UI thread. Any exception is logged,
     * stored, and turned into a null result.
     */
    class GetNotificationsItemAsyncTask extends AsyncTask<Void, Void, NotificationDetailsResponse> {

        private Throwable exception;

        @Override
        protected NotificationDetailsResponse doInBackground(Void... params) {

            try {
                NotificationsDetailsRequest r = new NotificationsDetailsRequest(notificationId);
                Logger.debug("requesting notification details:" + r.getTargetUrl());
                // ApiClient requests the target URL and maps the reply onto
                // NotificationDetailsResponse.
                NotificationDetailsResponse response = ApiClient.getInstance().execute(r.getTargetUrl(), NotificationDetailsResponse.class);

                Logger.debug("got notification details:" + response.toString());
                return response;
            } catch (Exception e) {
                Logger.error("Error getting notifications device:" + e.getMessage(), e);
                this.exception = e;
                return null;
            }
        }

        @Override
        protected void onPreExecute() {

            // onPreExecute runs on the UI thread before doInBackground, so the spinner shows for
            // the whole request.
            showLoading(true);

            super.onPreExecute();
        }

        protected void onPostExecute(NotificationDetailsResponse response) {
            onDetailsLoaded(response);
        }

        /**
         * Drops the result if the fragment is no longer visible. Otherwise it binds the fetched
         * item, or shows the error view when the response is null, unsuccessful or has no
         * notification, or the activity is null.
         */
        protected void onDetailsLoaded(NotificationDetailsResponse response) {
            try {
                // Checked first, so no view is touched once the fragment has left the screen.
                if (!isVisible()) {
                    return;
                }

                showLoading(false);

                boolean success = (response != null && response.isSuccessful());

                try {
                    if (success && response.getNotifcation() != null && activity != null) {
                        notification = response.getNotifcation();
                        bindNotification();

                    } else {
                        showError(true);
                    }
                } catch (Exception e) {
                    // A failure while binding shows its message as a toast and switches to the
                    // error view.
                    Logger.error("Error getting notifications:" + e.getMessage(), e);

                    if (activity != null) {

                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();

                        showError(true);
                    }
                }
            } catch (Exception e1) {
                // Anything thrown outside the inner block, such as from showLoading, is only
                // logged.
                Logger.error("Details", e1);

            }
        }
    }

    /**
     * Posts a request-fix or thank-developer notice for one notification id. The reply drives
     * either the follow-up dialog or a toast.
     */
    class PostNotifyDeveloperAsyncTask extends AsyncTask<Void, Void, NotifyDeveloperResponse> {

        private String notifyId;
        private Throwable exception;
        private SecurityFeedBottomBar.ActionType actionType;

        public PostNotifyDeveloperAsyncTask(String id, SecurityFeedBottomBar.ActionType actionType) {
            notifyId = id;
            this.actionType = actionType;
        }

        @Override
        protected NotifyDeveloperResponse doInBackground(Void... params) {

            try {
                Logger.debug("PostNotifyDeveloperAsyncTask  doInBackground, token: " + notifyId);
                NotifyDeveloperResponse response = null;
                SecurityFeedNotifyDeveloperRequest r = null;

                // REQUEST_FIX sends true and THANK_DEV sends false. Any other type leaves r null
                // and returns null without a request.
                if (actionType == SecurityFeedBottomBar.ActionType.REQUEST_FIX) {
                    r = new SecurityFeedNotifyDeveloperRequest(notifyId, true);
                } else if (actionType == SecurityFeedBottomBar.ActionType.THANK_DEV) {
                    r = new SecurityFeedNotifyDeveloperRequest(notifyId, false);
                }

                if (r != null) {
                    response = ApiClient.getInstance().execute(r, NotifyDeveloperResponse.class);
                    return response;
                }
            } catch (Exception e) {
                Logger.error("Error posting Notify Developer: " + e.getMessage(), e);
                this.exception = e;
                return null;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            showLoading(true);

            super.onPreExecute();
        }

        protected void onPostExecute(NotifyDeveloperResponse response) {
            onNotifyResponse(response);
        }

        /**
         * On success, the status decides what happens: "failure" toasts the code and message, "ok"
         * opens the follow-up dialog, and any other status only hides the spinner. An unsuccessful
         * response toasts its code, message and status.
         */
        protected void onNotifyResponse(NotifyDeveloperResponse response) {
            try {
                if (!isVisible()) {
                    return;
                }

                showLoading(false);

                boolean success = (response != null && response.isSuccessful());

                if (success) {
                    if (response != null) {
                        int responseCode = response.getCode();
                        String message = response.getMessage();
                        String status = response.getStatus();

                        // Statuses are compared ignoring case, so "OK" and "ok" behave the same.
                        if (status.equalsIgnoreCase("failure")) {
                            String msg = "failure with code: " + responseCode + " and message " + message;

                            Logger.debug(msg);
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();

                        } else if (status.equalsIgnoreCase("ok")) {
                            String dest;
                            // OS items name the google string and all others the developer string,
                            // inserted into the notify_dev template.
                            if (notification.body.vulnerabilityType == NotificationItem.VUL_TYPE.OS.ordinal()) {
                                dest = activity.getString(R.string.google);
                            } else {
                                dest = activity.getString(R.string.developer);
                            }
                            String dlg_msg = activity.getString(R.string.notify_dev, dest);


                            // The flag passed here becomes the button tags that the click listener
                            // reads.
                            if (actionType == SecurityFeedBottomBar.ActionType.THANK_DEV) {
                                showRequestFixDialog(dlg_msg, R.string.tweet_thank_you, true);
                            } else if (actionType == SecurityFeedBottomBar.ActionType.REQUEST_FIX) {
                                showRequestFixDialog(dlg_msg, R.string.tweet_fix_request, false);
                            }

                        }
                    }
                } else {
                    if (response != null && activity != null) {

                        int responseCode = response.getCode();
                        String message = response.getMessage();
                        String status = response.getStatus();
                        String msg = "code: " + Integer.toString(responseCode) + ", message: " + message + ", status: " + status;

                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e1) {
                Logger.error("Details", e1);

            }
        }

    }

    /**
     * Inflates the request-fix dialog, tags the email and tweet buttons with thankDev, labels the
     * tweet button with sendMsg, and shows the dialog. It replaces the dialog field each time.
     */
    private void showRequestFixDialog(String textBody, int sendMsg, boolean thankDev) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        ViewGroup rootView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_request_fix, null);
        TextView textView = ((TextView) rootView.findViewById(R.id.titleTextView));
        textView.setText(textBody);

        rootView.findViewById(R.id.tweetButton).setOnClickListener(buttonClickListener);
        // Boxed to a Boolean, which the email and tweet cases cast back.
        rootView.findViewById(R.id.tweetButton).setTag(thankDev);
        ((Button) rootView.findViewById(R.id.tweetButton)).setText(sendMsg);

        rootView.findViewById(R.id.emailButton).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.emailButton).setTag(thankDev);

        rootView.findViewById(R.id.okButton).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.reviewButton).setOnClickListener(buttonClickListener);

        final ActionBarController actionBar = ((ActionBarHost) activity).getActionBarController();
        // The review button stays only when the action bar title equals risk_app, ignoring case,
        // which bindNotification sets for APP-type items.
        if(!actionBar.getTitle().toString().equalsIgnoreCase(getString(R.string.risk_app))) {
            rootView.findViewById(R.id.reviewButton).setVisibility(View.GONE);
        }

        builder.setView(rootView);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the system uninstall prompt for the package through a "package:" URI built from the
     * given name.
     */
    public static void deletePackage(String packageName, Context context) {
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent uninstallIntent =
                new Intent(Intent.ACTION_DELETE, packageUri);
        context.startActivity(uninstallIntent);
    }

    /**
     * Dispatches bottom-bar actions using the tapped item. The SHARE fallback text and
     * shareChooser also read the notification field.
     */
    @Override
    public void onAction(SecurityFeedBottomBar.ActionType action, NotificationItem item) {
        switch (action) {
            case CHANGE_SETTINGS:
                openSettings();
                break;
            case LEARN_MORE:
                String url = item.body.learnMoreUrl;

                // Relative links are resolved against the configured server
                if (!URLUtil.isValidUrl(url)) {
                    // A value such as "help/a" becomes the configured server URL, then "/", then
                    // "help/a".
                    url = DebugMode.getInstance().getConfig().getServerUrl().toString() + "/" + item.body.learnMoreUrl;
                }

                final Intent intent = IntentFactory.createUrlIntent(url);
                activity.startActivity(intent);
                break;
            case RE_INSTALL:
                activity.startActivity(IntentFactory.createViewIntent(item.body.infoLink));
                break;
            case UPDATE:
                activity.startActivity(IntentFactory.createViewIntent(item.body.infoLink));
                break;
            case UNINSTALL:

                // The info link is used here as the package name to uninstall.
                deletePackage(item.body.infoLink, activity);
                break;
            case REQUEST_FIX:
                // Both notify actions share one task class; the action it is given picks the
                // request flag.
                new PostNotifyDeveloperAsyncTask(item.id, action).execute();
                break;
            case THANK_DEV:
                new PostNotifyDeveloperAsyncTask(item.id, action).execute();
                break;
            case SHARE:
                String text = item.body.shareText;

                if (TextUtils.isEmpty(text)) {
                    // The fallback text uses the affected name and the learn-more URL, with an
                    // empty string standing in when the URL is null.
                    text = getString(R.string.share_vul_body, getAffectedName(), notification.body.learnMoreUrl == null ? "" : notification.body.learnMoreUrl);
                }

                shareChooser(text + "", getString(R.string.share_vul_subject), getString(R.string.about_share_picker));

                String section = ((ActionBarHost)activity).getActionBarController().getTitle().toString();
                String title = item.body.mainTitle;
                String shareAction = "Share Vulnerability";
                String category = section + ": " + title;

                Logger.debug("**** NotificationDetailsFragment: " + category + "/" + shareAction);

                ViaProtectAgentApplication.getInstance().getTracker().send(new AnalyticsEvent.AnalyticsEventBuilder()
                        .setCategory(category)
                        .setAction(shareAction).build());
                break;
        }
    }

    // Builds a chooser that gives each known app its own share text
    private void shareChooser(String message, String subject, String chooserTitle) {
        // The base intent carries the email text and subject as message/rfc822. The chooser lists
        // it and email-package entries are built from it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, notification.body.emailText);
        intent.putExtra(Intent.EXTRA_SUBJECT, notification.body.emailSubject);

        intent.setType("message/rfc822");

        PackageManager packageManager = getActivity().getPackageManager();

        // Text senders are found by querying plain-text ACTION_SEND handlers, not the email-typed
        // base intent.
        Intent plainTextQuery = new Intent(Intent.ACTION_SEND);
        plainTextQuery.setType("text/plain");

        Intent shareIntent = Intent.createChooser(intent, chooserTitle);

        List<ResolveInfo> launchables = null;

        try {
            // queryIntentActivities is called by reflection with flags 0. Any failure rethrows its
            // cause unchecked through sneakyThrow.
            Method method = Class.forName(PackageManager.class.getName()).getMethod("queryIntentActivities", new Class[]{Intent.class, int.class});
            launchables = (List<ResolveInfo>)
                    method.invoke(packageManager, new Object[]{plainTextQuery, 0});
        } catch (Throwable t) {
            throw sneakyThrow(t.getCause());
        }

        List<Intent> targetShareIntentList = new ArrayList<Intent>();

        // Each resolved activity becomes one LabeledIntent with the app's own label and icon.
        for (int i = 0; i < launchables.size(); i++) {
            final ResolveInfo resolveInfo = launchables.get(i);
            String packageName = resolveInfo.activityInfo.packageName;

            // Package names are matched by substring in order, so a name containing
            // "android.email" never reaches the Twitter, Facebook, MMS or "android.gm" checks.
            if (packageName.contains("android.email")) {
                intent.setPackage(packageName);
                targetShareIntentList.add(new LabeledIntent(intent, packageName,
                        resolveInfo.loadLabel(packageManager), resolveInfo.icon));
            } else if (packageName.contains("twitter") ||
                    packageName.contains("facebook") ||
                    packageName.contains("mms") ||
                    packageName.contains("android.gm")) {
                Intent shareDirectIntent = new Intent();
                shareDirectIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                shareDirectIntent.setAction(Intent.ACTION_SEND);
                shareDirectIntent.setType("text/plain");

                // Twitter gets tweetText, Facebook facebookText, MMS the message argument, and
                // "android.gm" the email text and subject as message/rfc822.
                if (packageName.contains("twitter")) {
                    shareDirectIntent.putExtra(Intent.EXTRA_TEXT, notification.body.tweetText);
                } else if (packageName.contains("facebook")) {
                    shareDirectIntent.putExtra(Intent.EXTRA_TEXT, notification.body.facebookText);
                } else if (packageName.contains("mms")) {
                    shareDirectIntent.putExtra(Intent.EXTRA_TEXT, message);
                } else if (packageName.contains("android.gm")) {
                    shareDirectIntent.putExtra(Intent.EXTRA_TEXT, notification.body.emailText);
                    shareDirectIntent.putExtra(Intent.EXTRA_SUBJECT, notification.body.emailSubject);
                    shareDirectIntent.setType("message/rfc822");
                }

                targetShareIntentList.add(new LabeledIntent(shareDirectIntent, packageName,
                        resolveInfo.loadLabel(packageManager), resolveInfo.icon));
            } else {
                Intent shareDirectIntent = new Intent();
                shareDirectIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                shareDirectIntent.setAction(Intent.ACTION_SEND);
                shareDirectIntent.setType("text/plain");
                shareDirectIntent.putExtra(Intent.EXTRA_TEXT, message);
                targetShareIntentList.add(new LabeledIntent(shareDirectIntent, packageName,
                        resolveInfo.loadLabel(packageManager), resolveInfo.icon));

            }
        }

        // These targets are passed as initial intents, which the chooser shows alongside the apps
        // matching the base intent.
        shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntentList.toArray(new LabeledIntent[targetShareIntentList.size()]));
        startActivity(shareIntent);

    }

    /**
     * Prefers affectedSoftware and falls back to the title when it is null or empty.
     */
    private String getAffectedName() {
        if (!TextUtils.isEmpty(notification.body.affectedSoftware)) {
            return notification.body.affectedSoftware;
        } else {
            return notification.title;
        }

    }

    /**
     * WIFI items open Wi-Fi settings and SETTINGS items open the main settings screen.
     */
    private void openSettings() {
        String settingsAction = null;
        if (notification.body.vulnerabilityType == NotificationItem.VUL_TYPE.WIFI.ordinal()) {
            settingsAction = Settings.ACTION_WIFI_SETTINGS;
        } else if (notification.body.vulnerabilityType == NotificationItem.VUL_TYPE.SETTINGS.ordinal()) {
            settingsAction = Settings.ACTION_SETTINGS;
        }

        startActivity(new Intent(settingsAction));
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so thrown is rethrown as it is, checked or not. The
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }

    /**
     * One listener is reused for every sign-in, so pendingText always holds the latest text.
     */
    private TwDialogListenerImpl twitterListener = new TwDialogListenerImpl();

    class TwDialogListenerImpl implements TwitterDialog.TwitterDialogListener {

        /**
         * Set by shareOnTwitter just before authenticate.
         */
        public String pendingText;

        private TwDialogListenerImpl() {}

        @Override
        public void onComplete(Bundle bundle) {
            Logger.debug("Twitter Auth success");

            // Posted to the UI thread because showShareEditor runs a fragment transaction.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showShareEditor(pendingText);
                }
            });
        }

        /**
         * Sign-in errors and cancels are only logged. The editor never opens, and pendingText
         * keeps the last text.
         */
        @Override
        public void onError(TwitterDialogException error) {
            Logger.debug("Twitter Auth failed:" + error.toString());
        }

        @Override
        public void onError(ProtectException error) {
            Logger.debug("Twitter Auth failed:" + error.toString());
        }

        @Override
        public void onCancel() {
            Logger.debug("Twitter Auth canceled");
        }
    }

}
