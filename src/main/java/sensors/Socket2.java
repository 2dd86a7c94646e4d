package sensors;

import java.io.Closeable;

/**
 * The connection held by a pool entry.
 */
public interface Socket2 extends Closeable {
}
