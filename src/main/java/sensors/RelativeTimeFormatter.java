/*
 * Formats a timestamp against the clock read on each call, with seconds as the smallest unit;
 * future times come out in the "in" form.
 */
package sensors;

import android.text.format.DateUtils;

/**
 * A time relative to now, such as "5 minutes ago".
 */
public class RelativeTimeFormatter {
    public String format(long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.SECOND_IN_MILLIS).toString();
    }
}
