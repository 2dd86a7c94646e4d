/*
 * A pooled connection that exposes the SocketInfo it runs over.
 */
package sensors;

/**
 * A connection handed out by the pool, giving access to its socket.
 */
public interface ManagedConnection {
    SocketInfo getSocket();
}
