/*
 * Typed wrapper around a cursor over the trusted Wi-Fi table, with no accessors of its own.
 */
package sensors;

import android.database.Cursor;
import android.database.CursorWrapper;

public class WifiHotspotCursor extends CursorWrapper {
    public WifiHotspotCursor(Cursor cursor) {
        super(cursor);
    }
}
