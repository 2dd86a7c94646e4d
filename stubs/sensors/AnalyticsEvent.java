package sensors;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v4 hit builders (HitBuilders), which can't be had here.
 * build() returns the hit as a map of fields for Tracker.send.
 */
public final class AnalyticsEvent {

    private AnalyticsEvent() {
    }

    public static class AnalyticsEventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public AnalyticsEventBuilder() {
            hit.put("type", "event");
        }

        public AnalyticsEventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public AnalyticsEventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public AnalyticsEventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public AnalyticsEventBuilder category(String category) {
            return setCategory(category);
        }

        public AnalyticsEventBuilder action(String action) {
            return setAction(action);
        }

        public AnalyticsEventBuilder label(String label) {
            return setLabel(label);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
