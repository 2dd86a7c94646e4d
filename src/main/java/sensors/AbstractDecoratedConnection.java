/*
 * Subclasses read the socket through the wrapped connection and close the whole pool entry through
 * closeParent, which delegates to AbstractPoolEntry.closeEntry. Both fields are fixed at
 * construction.
 */
package sensors;

/**
 * Wraps a managed connection together with the pool entry it came from.
 */
@Deprecated
public abstract class AbstractDecoratedConnection {
    private final ManagedConnection connection;
    private final AbstractPoolEntry parent;

    protected AbstractDecoratedConnection(ManagedConnection connection, AbstractPoolEntry parent) {
        this.connection = connection;
        this.parent = parent;
    }

    /**
     * Hook for subclasses, called once they are constructed; nothing to set up here.
     */
    protected void init() {
    }

    protected SocketInfo getSocket() {
        return connection.getSocket();
    }

    protected AbstractPoolEntry getParent() {
        return parent;
    }

    protected void closeParent() {
        parent.closeEntry();
    }
}
