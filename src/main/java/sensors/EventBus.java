/*
 * Wraps the event bus so that delivery always happens on the main thread.
 */
package sensors;

import android.os.Handler;
import android.os.Looper;

/**
 * The app's event bus (greenrobot EventBus 2.x: subscribers declare public onEvent(T) methods).
 * getInstance, getDefault, EventDispatcher.getInstance and AgentSession.getInstance all return the
 * same object, so an event posted under one name reaches subscribers registered under another.
 * Subscribers are screens, so an event posted off the main thread is delivered on the main looper.
 */
public class EventBus extends de.greenrobot.event.EventBus {

    public static EventBus getInstance() {
        return AgentSession.getInstance();
    }

    public static EventBus getDefault() {
        return AgentSession.getInstance();
    }

    @Override
    public void post(final Object event) {
        // On the main thread, delivery is synchronous and finishes before post returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // Off the main thread, post returns at once and delivery happens later; events posted
            // from one thread keep their order in the main queue.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    EventBus.super.post(event);
                }
            });
        }
    }
}
