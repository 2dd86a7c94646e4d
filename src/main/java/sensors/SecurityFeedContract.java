package sensors;

import android.net.Uri;
import android.provider.BaseColumns;

/** Security feed: one encrypted notification per uid. */
public final class SecurityFeedContract implements BaseColumns {
    public static final String TABLE_NAME = "security_feed";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AgentProvider.AUTHORITY + "/" + TABLE_NAME);

    public static final String UID = "uid";
    /** Time of the notification, ms. */
    public static final String TIMESTAMP = "timestamp";
    public static final String ENCRYPTED_DATA = "data";

    private SecurityFeedContract() {
    }
}
