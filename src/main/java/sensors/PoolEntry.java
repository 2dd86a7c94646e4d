/*
 * Pool entry that records its creation time and a deadline after which it counts as expired. The
 * constructor sets a hard expiry from the time to live; a zero or negative value means
 * Long.MAX_VALUE, i.e. no limit. updateExpiry moves the deadline relative to now but never beyond
 * that hard expiry, and isExpired compares a time supplied by the caller against the deadline.
 */
package sensors;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.routing.HttpRoute;

import java.util.concurrent.TimeUnit;

@Deprecated
public class PoolEntry extends AbstractPoolEntry {
    private final long created;

    private long validUntil;

    private long expiry;

    private long updated;

    public PoolEntry(ClientConnectionOperator connOperator, HttpRoute route, long timeToLive, TimeUnit unit) {
        super(connOperator, route);
        if (route == null) {
            throw new IllegalArgumentException("HTTP route may not be null");
        }
        this.created = System.currentTimeMillis();
        if (timeToLive > 0) {
            this.expiry = this.created + unit.toMillis(timeToLive);
        } else {
            this.expiry = Long.MAX_VALUE;
        }
        this.validUntil = this.expiry;
    }

    protected final OperatedClientConnection getConnection() {
        return this.connection;
    }

    protected final HttpRoute getRoute() {
        return this.route;
    }

    @Override
    protected void closeEntry() {
        super.closeEntry();
    }

    public void updateExpiry(long timeToLive, TimeUnit unit) {
        this.updated = System.currentTimeMillis();
        final long newExpiry = (timeToLive > 0)?
                this.updated + unit.toMillis(timeToLive) : Long.MAX_VALUE;
        // Example: created at 1000 with a 60 s TTL, expiry is 61000; updateExpiry(120 s) at 5000
        // gives min(61000, 125000) = 61000.
        this.validUntil = Math.min(this.expiry, newExpiry);
    }
    
    public boolean isExpired(final long now) {
        return now >= this.validUntil;
    }
}
