/*
 * Formats times for display: a duration split into days, hours, minutes and seconds, or an
 * absolute timestamp.
 */
package sensors;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Durations as "1 d 2 h 5 min 3 s" and times as "yyyy-MM-dd HH:mm:ss".
 */
public final class DurationFormatter {
    private DurationFormatter() {
    }

    public static String format(long millis) {
        // Milliseconds below a whole second are dropped.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        // For example 93903000 ms is 93903 s, which gives 1 d, 26 % 24 = 2 h, 1565 % 60 = 5 min
        // and 3 s.
        long[] amounts = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = {"d", "h", "min", "s"};
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            // Zero units are skipped, so 3600000 ms gives "1 h".
            if (amounts[i] > 0) {
                builder.append(builder.length() > 0 ? " " : "").append(amounts[i]).append(' ').append(units[i]);
            }
        }
        // Under one second, or negative input, gives "0 s".
        return builder.length() > 0 ? builder.toString() : "0 s";
    }

    public static String formatDuration(long millis) {
        return format(millis);
    }

    public static String formatTimestamp(long millis) {
        // A new SimpleDateFormat for every call, because the class is not thread-safe; it uses the
        // device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
