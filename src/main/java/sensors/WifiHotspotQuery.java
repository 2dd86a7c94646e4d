/*
 * Holds an optional SSID filter and runs it against the trusted Wi-Fi table through a
 * ContentResolver.
 */
package sensors;

import android.content.ContentResolver;
import android.database.Cursor;

public class WifiHotspotQuery {
    private String selection;
    private String[] selectionArgs;

    public WifiHotspotQuery whereSsid(String ssid) {
        // A second call replaces the earlier filter. Without any call, selection and its arguments
        // stay null and no filter is sent.
        selection = WifiHotspotContract.SSID + "=?";
        selectionArgs = new String[]{ssid};
        return this;
    }

    /** Returns null when the resolver gives no cursor. */
    public WifiHotspotCursor query(ContentResolver resolver) {
        Cursor cursor = resolver.query(WifiHotspotContract.CONTENT_URI, null, selection, selectionArgs, null);
        return cursor == null ? null : new WifiHotspotCursor(cursor);
    }
}
