package sensors;

import android.util.Log;

/**
 * Logger tagged with the simple name of the class it logs for.
 */
public class Log2 {
    private final String tag;

    public Log2(Class<?> cls) {
        this.tag = cls.getSimpleName();
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
