/*
 * Tests the security feed, the notification details screen with its request-fix dialog, and the
 * share editor, against StandInBackend serving a feed that writeFeed generates. The backend reads
 * a copy of the backend data in a temporary folder, so tests can rewrite feed.json while it runs.
 * Because these screens drop a result that arrives before they are visible, show() blocks the
 * AsyncTask queue during setup, and waitUntil polls the main looper until the asynchronous results
 * land. Pushes run GcmRegisterService.doWakefulWork on a separate thread.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.viaprotect.agent.activities.LaunchActivity;
import com.belnovia.viaprotect.agent.activities.NotificationDetailsActivity;
import com.belnovia.viaprotect.agent.activities.NotificationsActivity;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.NotificationItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Security feed, notification details with the request-fix dialog, and the share editor. */
@RunWith(RobolectricTestRunner.class)
public class SecurityFeedTest {

    private static final int ITEMS = 30; // more than one page of 25
    // type, status: APP not fixed, APP fix not updated, WIFI, OS not fixed, APP secured; then repeats
    private static final int[][] KINDS = {{1, 4}, {1, 6}, {3, 4}, {0, 4}, {1, 0}};

    /**
     * One folder for the whole class, because the backend started on it outlives single tests;
     * setUp refreshes its files before each test.
     */
    @ClassRule
    public static TemporaryFolder data = new TemporaryFolder();
    private static StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        for (File f : new File("stubs/backend-data").listFiles()) {
            if (f.isFile()) {
                // REPLACE_EXISTING lets every test recopy the data files, undoing changes an
                // earlier test made.
                Files.copy(f.toPath(), new File(data.getRoot(), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // An index of -1 matches no item, so the feed holds all ITEMS items.
        writeFeed(-1);
        if (backend == null) {
            // Started once on the folder; later writeFeed calls change what it serves without a
            // restart.
            backend = TestEnv.startBackend(data.getRoot());
        }
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        backend = null;
    }

    /** The stand-in's feed: ITEMS items, n-0 newest; the item numbered without is left out. */
    private static void writeFeed(int without) throws Exception {
        JsonArray items = new JsonArray();
        // Each step back in i is one minute older, so n-0 is newest. Type and status cycle with i
        // % 5, so i = 7 uses KINDS[2], Wi-Fi not fixed. Only n-1 gets a market link as its
        // infoLink.
        for (int i = 0; i < ITEMS; i++) {
            if (i == without) continue;
            JsonObject body = new JsonObject();
            body.addProperty("mainTitle", "Item " + i);
            body.addProperty("teaserText", "teaser " + i);
            body.addProperty("timeStamp", 1700000000000L - i * 60000L);
            body.addProperty("vulnerabilityType", KINDS[i % KINDS.length][0]);
            body.addProperty("vulnerabilityStatus", KINDS[i % KINDS.length][1]);
            body.addProperty("learnMoreUrl", "advisories/" + i);
            body.addProperty("infoLink", i == 1 ? "market://details?id=com.example.one" : "com.example.app" + i);
            if (i != 8) body.addProperty("twitterHandle", "vendor" + i); // n-8 names no handle
            body.addProperty("email", "security@vendor" + i + ".example");
            JsonObject item = new JsonObject();
            item.addProperty("id", "n-" + i);
            item.addProperty("title", "Title " + i);
            item.add("body", body);
            items.add(item);
        }
        JsonObject feed = new JsonObject();
        feed.add("notifications", items);
        Files.write(new File(data.getRoot(), "feed.json").toPath(), feed.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Generous, as the machine may be busy; it returns as soon as the condition holds.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Shows a screen while the app's server calls wait, as on a device the network is slower than
     * the screen (these screens drop a result that comes before they are visible).
     */
    private static <T extends Activity> T show(Class<T> screen, Intent intent) {
        // AsyncTask.execute(Runnable) uses the default serial executor, so the app's AsyncTask
        // work queued during setup waits behind this blocked task until countDown, which happens
        // only after the screen is set up.
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        gate.countDown();
        return activity;
    }

    /** Starts the program, then opens the feed as the home screen's feed report does. */
    private static ListView openFeed() throws Exception {
        // The launch screen runs first so the app's start-up state is in place before the feed
        // opens.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent intent = NotificationsActivity.createIntent(RuntimeEnvironment.getApplication(), "Security feed")
                .putExtra("EXTRA_API_URL", "http://127.0.0.1/mobile/report/notifications");
        NotificationsActivity feed = show(NotificationsActivity.class, intent);
        assertEquals("Security feed", feed.getTitle().toString());
        ListView list = (ListView) feed.findViewById(android.R.id.list);
        // ITEMS + 1 rows is the welcome item plus all 30 items, which means the second page of the
        // feed has also loaded.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == ITEMS + 1);
        return list;
    }

    private static NotificationItem item(ListView list, int position) {
        return (NotificationItem) list.getAdapter().getItem(position);
    }

    /** Taps the feed row of item n-i and returns the details intent it starts. */
    private static Intent detailsIntent(ListView list, int i) {
        // Row i + 1 holds item n-i because row 0 is the welcome item; a freshly created row view
        // is clicked.
        list.getAdapter().getView(i + 1, null, list).performClick();
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    /** Taps the feed row of item n-i and opens the details screen it starts. */
    private static Activity openDetails(ListView list, int i) {
        return Robolectric.buildActivity(NotificationDetailsActivity.class, detailsIntent(list, i)).setup().get();
    }

    /** Runs a push "delete" of the item on the service's worker thread, as on a device. */
    private static void pushDelete(String id) throws InterruptedException {
        // join() makes the caller wait until the delete has been processed, but the list updates
        // later on the main looper, so callers still poll.
        GcmRegisterService service = Robolectric.buildService(GcmRegisterService.class).create().get();
        Thread worker = new Thread(() -> service.doWakefulWork(
                new Intent().putExtra("type", "action").putExtra("action", "delete").putExtra("id", id)));
        worker.start();
        worker.join();
    }

    /** Requests a fix from the details screen, taps the dialog's tweet button and returns the editor's text. */
    private static TextView tweetEditor(Activity details) throws InterruptedException {
        // Reset first, so the wait below ends only once the request's own dialog appears.
        ShadowAlertDialog.reset();
        button(details, R.id.leftButton).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tweetButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (TextView) details.findViewById(R.id.editTextView);
    }

    private static Button button(Activity details, int id) {
        return (Button) details.findViewById(id);
    }

    private static Intent clickAndNext(Activity activity, View view) {
        // Cleared first, so the intent returned is the one this click started, or null if it
        // started none.
        shadowOf(activity).clearNextStartedActivities();
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void feedListsWelcomeAndAllPagesNewestFirstAndAPushDeleteRemovesAnItem() throws Exception {
        ListView list = openFeed();
        // Row 0 is the welcome item, followed by n-0 to n-29 in newest-first order.
        assertEquals("welcomeItem", item(list, 0).id);
        for (int i = 0; i < ITEMS; i++) {
            assertEquals("n-" + i, item(list, i + 1).id);
        }

        // After n-7 is deleted, 30 rows remain and row 8, which held n-7, now holds n-8.
        pushDelete("n-7");
        waitUntil(() -> list.getAdapter().getCount() == ITEMS);
        assertEquals("n-8", item(list, 8).id);

        // Deleting the last item empties the list.
        RuntimeEnvironment.getApplication().getContentResolver()
                .delete(SecurityFeedContract.CONTENT_URI, "uid != ?", new String[]{"n-8"});
        pushDelete("n-8");
        waitUntil(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void detailsOfferTheActionsOfTypeAndStatusAndRequestAFixOrThankTheDeveloper() throws Exception {
        ListView list = openFeed();

        // n-0 is APP, not fixed: learn more opens the server URL plus "/advisories/0", and
        // uninstall builds a package: URI from the infoLink.
        Activity details = openDetails(list, 0); // APP, not fixed: learn more, uninstall
        assertEquals("Title 0", ((TextView) details.findViewById(R.id.NotificationDetailsTitle)).getText().toString());
        assertEquals(DebugMode.getInstance().getConfig().getServerUrl() + "/advisories/0",
                clickAndNext(details, button(details, R.id.leftButton)).getDataString());
        Intent uninstall = clickAndNext(details, button(details, R.id.rightButton));
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.app0", uninstall.getDataString());

        // n-1's fix is not updated, so only the left button shows, and it opens n-1's market link.
        details = openDetails(list, 1); // APP, fix not updated: update only
        assertEquals(View.GONE, button(details, R.id.rightButton).getVisibility());
        assertEquals("market://details?id=com.example.one", clickAndNext(details, button(details, R.id.leftButton)).getDataString());
        ((SecurityFeedBottomBar) details.findViewById(R.id.securityFeedBottomBar)).setItem(item(list, 1)); // n-0: both buttons
        assertEquals(View.VISIBLE, button(details, R.id.rightButton).getVisibility());

        // A second item that reaches the open screen is kept as the intent a recreated screen
        // starts from.
        Intent second = detailsIntent(list, 2);
        // The second intent passed to newIntent is expected to become the screen's current intent.
        assertSame(second, Robolectric.buildActivity(NotificationDetailsActivity.class, detailsIntent(list, 0))
                .setup().newIntent(second).get().getIntent());

        // n-2 is Wi-Fi, so the left button opens the Wi-Fi settings screen.
        details = openDetails(list, 2); // Wi-Fi: change settings
        assertEquals(Settings.ACTION_WIFI_SETTINGS, clickAndNext(details, button(details, R.id.leftButton)).getAction());

        // show() delays the lookup of item n-2 until the screen is visible, and the title is
        // filled once that lookup returns.
        details = show(NotificationDetailsActivity.class, // by id, as a push opens it
                NotificationDetailsActivity.getStartingIntent(details, "n-2"));
        TextView title = (TextView) details.findViewById(R.id.NotificationDetailsTitle);
        waitUntil(() -> "Title 2".equals(title.getText().toString()));

        // n-3 is OS, not fixed. The right button shares through a chooser; the left button sends a
        // "request" notify call for n-3 and opens a dialog without a review button, whose email
        // link encodes the @ as %40.
        details = openDetails(list, 3); // OS, not fixed: share, request a fix, then email the vendor
        assertEquals(Intent.ACTION_CHOOSER, clickAndNext(details, button(details, R.id.rightButton)).getAction());
        button(details, R.id.leftButton).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        JsonObject call = backend.notifyCalls().get(backend.notifyCalls().size() - 1);
        assertEquals("request", call.get("type").getAsString());
        assertEquals("n-3", call.getAsJsonObject("content").get("id").getAsString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.reviewButton).getVisibility());
        assertEquals("mailto:security%40vendor3.example", clickAndNext(details, dialog.findViewById(R.id.emailButton)).getDataString());

        // n-4 is APP, secured. The right button sends an "update" notify call, and the dialog's
        // review button opens n-4's infoLink.
        details = openDetails(list, 4); // APP, secured: thank the developer, then review
        ShadowAlertDialog.reset();
        button(details, R.id.rightButton).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("update", backend.notifyCalls().get(backend.notifyCalls().size() - 1).get("type").getAsString());
        assertEquals("com.example.app4",
                clickAndNext(details, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reviewButton)).getDataString());

        // The feed is rewritten without n-4, and the next thank-you call is expected to fail with
        // this toast text.
        writeFeed(4); // the server no longer knows the item: the call fails with a toast
        ShadowToast.reset();
        button(details, R.id.rightButton).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("failure with code: 200 and message No notification n-4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareEditorCountsDownFrom140AndPostsTheTweet() throws Exception {
        Activity details = openDetails(openFeed(), 3);
        TextView text = tweetEditor(details);
        TextView remaining = (TextView) details.findViewById(R.id.remainingLetterTextView);
        // The draft is expected to include n-3's handle. The counter shows 140 minus the text
        // length; "Please fix it" has 13 characters, so it reads 127.
        assertTrue(text.getText().toString().contains(".vendor3"));
        assertEquals(String.valueOf(140 - text.length()), remaining.getText().toString());
        text.setText("Please fix it");
        assertEquals("127", remaining.getText().toString());

        assertTrue(shadowOf(details).clickMenuItem(R.id.menu_share_post));
        // Polled because the post completes asynchronously; TwitterAuthenticator.getPostedTweets
        // is expected to record the text, and the sent toast follows.
        waitUntil(() -> TwitterAuthenticator.getPostedTweets(details).contains("Please fix it"));
        waitUntil(() -> details.getString(R.string.tweet_sent).equals(ShadowToast.getTextOfLatestToast()));

        // n-8 names no handle: the tweet goes without one
        assertTrue(tweetEditor(openDetails(openFeed(), 8)).getText().toString().startsWith(" please fix"));
    }
}
