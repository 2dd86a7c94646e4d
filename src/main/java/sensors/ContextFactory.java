/*
 * Creates the time formatters that screens use.
 */
package sensors;

import android.content.Context;

/**
 * Makes the formatters the screens use.
 */
public final class ContextFactory {
    private ContextFactory() {
    }

    public static RelativeTimeFormatter create(Context context) {
        // The context is not used, and each call returns a new formatter.
        return new RelativeTimeFormatter();
    }
}
