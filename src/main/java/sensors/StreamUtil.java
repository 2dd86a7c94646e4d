/*
 * Close helper that tolerates null: an IOException from close is logged as a warning and
 * swallowed, and closeQuietly simply delegates to close.
 */
package sensors;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes a stream, ignoring null and errors.
 */
public final class StreamUtil {
    private StreamUtil() {
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.warn("close failed", e);
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        close(closeable);
    }
}
