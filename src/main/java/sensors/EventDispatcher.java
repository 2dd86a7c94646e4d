/*
 * Returns the shared EventBus instance.
 */
package sensors;

/**
 * Another name for the app's one EventBus.
 */
public final class EventDispatcher {

    private EventDispatcher() {
    }

    public static EventBus getInstance() {
        return EventBus.getInstance();
    }
}
