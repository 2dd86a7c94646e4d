/*
 * Common base for the agent's activities. It loads shared preferences, styles the action bar,
 * subscribes to the default EventBus and sends a screen view to the analytics tracker on each
 * start. Registering in onCreate and unregistering in onDestroy means every live instance finishes
 * when ScreenClosed is posted. The shared options menu sends the refresh, sync, about, help and
 * home items to services, analytics and other screens.
 */
package sensors;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belnovia.viaprotect.agent.ViaProtectAgentApplication;
import com.belnovia.viaprotect.agent.activities.WelcomeActivity;
import com.belnovia.viaprotect.agent.fragments.GetNotificationsListAsyncTask;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.service.SensorDownloadService;
import com.belnovia.viaprotect.service.UploadService;
import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

import java.lang.reflect.Field;

public abstract class BaseActivity extends ActionBarHost {

    private SharedPreferences prefs;
    protected final ViaProtectAgentApplication app = ViaProtectAgentApplication.getInstance();
    EventBus eventBus;

    /**
     * Fetches the preferences from the application singleton on the first call and caches them in
     * prefs; later calls return the cached instance.
     */
    public final SharedPreferences getPrefs() {
        if (null == prefs) {
            prefs = ViaProtectAgentApplication.getInstance().getPreferences();
        }
        return prefs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Load the preferences before anything else
        getPrefs();
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        // From here until onDestroy unregisters, onEvent methods receive posts, so a subclass must
        // call super.onCreate before using eventBus.
        eventBus.register(this);

        //Set the Action Bar Layout Parameters
        requestFeature(Window.FEATURE_PROGRESS);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        Drawable actionBarLogo = getResources().getDrawable(R.drawable.action_bar_logo_full);
        actionBar.setLogo(actionBarLogo);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.icon_nav_back);
        disablePermanentMenuKey();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default sends on every start, including when the user returns from another screen; a
        // subclass can override shouldSendScreenView to return false and skip the report.
        if (shouldSendScreenView()) {
            sendScreenView();
        }
    }

    protected boolean shouldSendScreenView() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregister before the superclass teardown; otherwise the bus would keep delivering
        // events to the destroyed activity.
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Called by EventBus for each posted ScreenClosed. Because every live BaseActivity is
     * registered, one post closes all of them through closeActivity.
     */
    public void onEvent(AppEvents.ScreenClosed event) {
        closeActivity();
    }

    /**
     * setFlags replaces any other flags with FLAG_ACTIVITY_CLEAR_TOP. If an instance of cls is
     * already in the task, the activities above it are finished instead of a new copy being
     * stacked.
     */
    public final void startActivityClearTop(Class<? extends Activity> cls) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * A null view falls back to the content root, whose window token identifies the window the
     * soft keyboard is hidden from.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (view == null) {
            view = findViewById(android.R.id.content);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void closeActivity() {
        finish();
    }

    /**
     * Uses the activity title as the screen name, and sends nothing when there is no title. The
     * name is set on the tracker before the hit is built, so the hit carries it.
     */
    protected void sendScreenView() {
        Tracker tracker = ViaProtectAgentApplication.getInstance().getTracker();
        CharSequence title = getTitle();
        if (title != null) {
            // Set screen name.
            tracker.setScreenName(title.toString());
            // Send a screen view.
            Logger.debug("Sending screen view event: " + title.toString());
            tracker.send(new AnalyticsEvent.ScreenViewBuilder().build());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.default_menu, menu);
        // The default menu is inflated first, and the superclass result decides whether the menu
        // is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh_config) {
            Toast.makeText(getApplicationContext(), R.string.msg_sensor_download_requested,
                    Toast.LENGTH_SHORT).show();
            // Queues the sensor download as wakeful work so the device stays awake while it runs;
            // the toast only confirms the request.
            WakefulIntentService.sendWakefulWork(getApplicationContext(),
                    SensorDownloadService.getStartingIntent(getApplicationContext(), true, false));
            return true;
        } else if (item.getItemId() == R.id.menu_sync) {
            // Sync runs only when an apk key id is stored; otherwise the user only sees a
            // not-registered toast.
            if (PrefsManager.getInstance().hasApkKeyId()) {
                Logger.debug("AccountFragment: Home/View/Refresh");
                ViaProtectAgentApplication.getInstance().getTracker().send(
                        new AnalyticsEvent.AnalyticsEventBuilder().category("Home")
                                .action("View").label("Refresh").build());

                eventBus.post(new AppEvents.ScoreRefreshed());
                // The last-upload time is recorded before the upload service is started, and
                // listeners are then told the queue changed.
                PrefsManager.getInstance().setUploadDataLastUploaded(System.currentTimeMillis());
                EventBus.getDefault().post(new AppEvents.QueueChangedEvent(System.currentTimeMillis(), ""));
                WakefulIntentService.sendWakefulWork(getApplicationContext(),
                        UploadService.getStartingIntent(getApplicationContext(), true));
                (new GetNotificationsListAsyncTask(null)).execute();
                Toast.makeText(getApplicationContext(), R.string.msg_sync_sent, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.msg_cannot_complete_is_not_reg,
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Home always returns to WelcomeActivity and clears any activities above it, rather
            // than going back one step.
            Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_about) {
            Logger.debug("AccountFragment: Home/View/About");
            ViaProtectAgentApplication.getInstance().getTracker()
                    .send(new AnalyticsEvent.AnalyticsEventBuilder().category("Home")
                            .action("View").label("About").build());
            // Opens About through startActivityClearTop, so an AboutActivity already in the task
            // is reused.
            this.startActivityClearTop(AboutActivity.class);
            return true;
        } else if (item.getItemId() == R.id.menu_help) {
            Logger.debug("AccountFragment: Home/View/Help");
            ViaProtectAgentApplication
                    .getInstance()
                    .getTracker()
                    .send(new AnalyticsEvent.AnalyticsEventBuilder().category("Home")
                            .action("View").label("Help").build());
            startActivity(IntentFactory
                    .createUrlIntent(getString(R.string.url_vp_help)));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses reflection to set the private sHasPermanentMenuKey flag of this ViewConfiguration to
     * false, so the system treats the device as having no hardware menu key and the action bar
     * shows its overflow menu. If the field is missing or inaccessible, the exception is swallowed
     * and the setting stays as it was.
     */
    private void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
    }

}
