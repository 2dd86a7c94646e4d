package sensors;

/**
 * The socket under a managed connection.
 */
public interface SocketInfo {
}
