/*
 * Base for pool entries built from an Apache HTTP client connection operator and a route. The
 * operator is final, while route and connection stay mutable for subclasses, and this constructor
 * leaves connection null. closeEntry is the hook that AbstractDecoratedConnection.closeParent
 * calls.
 */
package sensors;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.routing.HttpRoute;

/**
 * A pool entry: the connection, the operator that opens it and the route it serves.
 */
@Deprecated
public abstract class AbstractPoolEntry {
    protected final ClientConnectionOperator connOperator;
    protected OperatedClientConnection connection;
    protected HttpRoute route;

    protected AbstractPoolEntry(ClientConnectionOperator connOperator, HttpRoute route) {
        this.connOperator = connOperator;
        this.route = route;
    }

    /**
     * Hook run when the entry is closed; this class holds nothing to release.
     */
    protected void closeEntry() {
    }
}
