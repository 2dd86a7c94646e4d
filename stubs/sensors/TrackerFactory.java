package sensors;

import android.content.Context;

/**
 * Stand-in for the Google Analytics v4 entry point (GoogleAnalytics.getInstance / newTracker),
 * which can't be had here. A tracker is named after the XML resource it was made from.
 */
public class TrackerFactory {

    private final Context context;

    private TrackerFactory(Context context) {
        this.context = context;
    }

    public static TrackerFactory getInstance(Context context) {
        return new TrackerFactory(context.getApplicationContext());
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(context.getResources().getResourceEntryName(configResId));
    }
}
