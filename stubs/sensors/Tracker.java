package sensors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v4 tracker, which can't be had here. Hits are not sent but
 * kept in memory; getHits returns them, each with the tracker config, app version and screen name
 * that were set when it was sent.
 */
public class Tracker {

    private final String config;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String appVersion;
    private String screenName;
    private boolean enabled = true;

    Tracker(String config) {
        this.config = config;
    }

    public synchronized void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Takes a hit built by AnalyticsEvent. A disabled tracker drops it.
     */
    public synchronized void send(Map<String, String> hit) {
        if (!enabled) {
            return;
        }
        Map<String, String> stored = new HashMap<String, String>(hit);
        stored.put("config", config);
        stored.put("appVersion", appVersion);
        stored.put("screenName", screenName);
        hits.add(stored);
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
