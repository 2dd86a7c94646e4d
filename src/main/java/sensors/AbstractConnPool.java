/*
 * Base for a connection pool that keeps its pool entries in a set and tears them all down on
 * shutdown. The lock guards the entry set and the shut-down flag. Shutdown removes each entry
 * while iterating, closes its connection, resets the state tracker, and then sets the flag, so a
 * second call returns at once.
 */
package sensors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.OperatedClientConnection;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Deprecated
public abstract class AbstractConnPool {
    protected Set<PoolEntry> entries;
    protected ConnectionStateTracker stateTracker;
    public Log log = LogFactory.getLog(this.getClass());
    protected final Lock lock = new ReentrantLock();
    /**
     * Volatile so the flag can be read without taking the lock; shutdown writes it while holding
     * the lock.
     */
    protected volatile boolean isShutDown;

    protected AbstractConnPool() {
        this.entries = new HashSet<PoolEntry>();
        this.stateTracker = new ConnectionStateTracker();
    }

    public void shutdown() {
        this.lock.lock();
        try {
            if (isShutDown) {
                return;
            }
            Iterator<PoolEntry> iterator = this.entries.iterator();
            while (iterator.hasNext()) {
                PoolEntry entry = iterator.next();
                // Removing through the iterator keeps it valid, whereas calling entries.remove
                // directly would make the HashSet iterator throw ConcurrentModificationException.
                iterator.remove();
                this.closeConnection(entry.getConnection());
            }
            this.stateTracker.reset();
            isShutDown = true;
        } finally {
            this.lock.unlock();
        }
    }

    protected void closeConnection(OperatedClientConnection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {
                this.log.error("I/O error closing connection", e);
            }
        }
    }
}
