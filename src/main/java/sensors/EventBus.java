package sensors;

/**
 * The app's event bus (greenrobot EventBus 2.x: subscribers declare public onEvent(T) methods).
 * getInstance, getDefault, EventDispatcher.getInstance and AgentSession.getInstance all return the
 * same object, so an event posted under one name reaches subscribers registered under another.
 */
public class EventBus extends de.greenrobot.event.EventBus {

    public static EventBus getInstance() {
        return AgentSession.getInstance();
    }

    public static EventBus getDefault() {
        return AgentSession.getInstance();
    }
}
