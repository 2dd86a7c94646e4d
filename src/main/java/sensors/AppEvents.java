/*
 * Groups the event objects passed over the EventBus. The empty classes only signal that something
 * happened, while the others carry a timestamp and a payload. BaseActivity posts ScoreRefreshed
 * and QueueChangedEvent from its sync menu item, and finishes itself when it receives
 * ScreenClosed.
 */
package sensors;

import com.belnovia.viaprotect.model.reponse.SensorConfigResponse;

public class AppEvents {

    public static final class AlertDeleted {
    }

    public static final class ScoreRefreshed {
    }

    /**
     * Event signalling screen wants to be closed.
     */
    public static final class ScreenClosed {
    }

    public static final class NavSelectEvent {
    }

    /**
     * Unlike the other payload events, enabled is not final, so a receiver can change it on the
     * shared instance after it is posted.
     */
    public static final class TimedFlag {
        public final long timestamp;
        public boolean enabled;

        public TimedFlag(long timestamp, boolean enabled) {
            this.timestamp = timestamp;
            this.enabled = enabled;
        }
    }

    public static final class TimedNamedFlag {
        public final long timestamp;
        public final String name;
        public final boolean enabled;

        public TimedNamedFlag(long timestamp, String name, boolean enabled) {
            this.timestamp = timestamp;
            this.name = name;
            this.enabled = enabled;
        }
    }

    public static final class QueueChangedEvent {
        public final long timestamp;
        public final String message;

        /**
         * BaseActivity posts this with the current time and an empty message.
         */
        public QueueChangedEvent(long timestamp, String message) {
            this.timestamp = timestamp;
            this.message = message;
        }
    }

    public static final class ConfigUpdated {
        public final long timestamp;
        public final SensorConfigResponse config;

        public ConfigUpdated(long timestamp, SensorConfigResponse sensorConfig) {
            this.timestamp = timestamp;
            this.config = sensorConfig;
        }
    }

}
