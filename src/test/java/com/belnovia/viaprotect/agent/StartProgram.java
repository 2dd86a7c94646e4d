/*
 * Drives the app as a user would under Robolectric. open() creates a screen while holding back its
 * AsyncTask work until layout is done. follow() lets the main looper and background threads run,
 * then walks through each activity a screen starts. start() can tap views, then prints the visible
 * texts and saves a PNG of the last screen. The helpers share no state; each works on the activity
 * it is given.
 */
package com.belnovia.viaprotect.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovia.viaprotect.agent.activities.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start in its host, Robolectric: the app from its own manifest, its launcher
 * activity, then each screen opened in turn (Robolectric's next started activity) until one stays.
 * Prints the texts shown (and the last toast) and saves a screenshot (-Dscreenshot=file, default target/start-screen.png).
 * -Dclick=id[,id...] taps those views (id names of the app, else of android, e.g. home) as a user
 * would, following on after each.
 * Run: mvn -B test -Dtest=StartProgram (not part of the normal test run: the name is no *Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartProgram {

    @Test
    public void start() throws Exception {
        // Starts at the launcher activity with no intent and stops at the first screen that starts
        // no other.
        Activity screen = follow(open(LaunchActivity.class, null));
        for (String id : System.getProperty("click", "").split(",")) {
            if (!id.isEmpty()) {
                // getIdentifier returns 0 for an unknown name, so an id the app lacks is looked up
                // among the platform ids instead.
                int appId = screen.getResources().getIdentifier(id, "id", screen.getPackageName());
                View view = screen.findViewById(appId != 0 ? appId : screen.getResources().getIdentifier(id, "id", "android"));
                // A tap lands on the view, or on the nearest parent that takes clicks.
                while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                // A tap can open another screen, so following resumes from the current one.
                screen = follow(screen);
            }
        }
        View decor = screen.getWindow().getDecorView();
        DisplayMetrics dm = screen.getResources().getDisplayMetrics();
        // Measures and lays out the window at the full display size set by the qualifiers, because
        // drawing needs a laid-out tree.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(decor);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory.
        File png = new File(System.getProperty("screenshot", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Lets each screen's work run, then opens the screen it starts, until none follows. */
    private static Activity follow(Activity screen) throws Exception {
        Intent next;
        // An intent without an explicit component, such as one resolved by action, ends the walk
        // and leaves the current screen as the result.
        while ((next = idleThenNext(screen)) != null && next.getComponent() != null) {
            screen = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        return screen;
    }

    /**
     * Creates and lays out a screen before the replies to the requests it starts are handled, as
     * on a device: its AsyncTask work is held meanwhile, then runs on AsyncTask's serial executor.
     */
    private static Activity open(Class<? extends Activity> type, Intent intent) {
        List<Runnable> held = new ArrayList<>();
        // While the override is in place, every AsyncTask execute only records its work in held
        // instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks are released in the order they were submitted, and the serial executor
        // runs them one at a time in that order.
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        return screen;
    }

    /** Runs the main looper and draws frames (animations step on them) while background work ends. */
    private static Intent idleThenNext(Activity screen) throws InterruptedException {
        DisplayMetrics dm = screen.getResources().getDisplayMetrics();
        Canvas frame = new Canvas(Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888));
        // Twenty rounds of 100 ms give about two seconds of main-looper time, and each draw lets
        // frame-driven animations advance.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            screen.getWindow().getDecorView().draw(frame);
            // The real sleep gives background threads time to finish and post their results back
            // to the main looper.
            Thread.sleep(100);
        }
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews are skipped; texts print in depth-first child order, each indented by
        // two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
