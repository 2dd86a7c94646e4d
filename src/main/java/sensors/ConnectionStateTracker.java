/*
 * Idle-time bookkeeping for pooled connections.
 */
package sensors;

import org.apache.http.impl.conn.IdleConnectionHandler;

/**
 * Tracks how long the pool's connections have been idle.
 */
@Deprecated
public class ConnectionStateTracker extends IdleConnectionHandler {
    /**
     * Forgets every tracked connection.
     */
    public void reset() {
        // Clears every entry, so no connection counts as idle afterwards.
        removeAll();
    }
}
