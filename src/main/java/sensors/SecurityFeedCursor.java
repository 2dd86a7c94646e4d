/*
 * Wraps a security feed cursor and reads the encrypted payload of the current row by its column
 * name.
 */
package sensors;

import android.database.Cursor;
import android.database.CursorWrapper;

public class SecurityFeedCursor extends CursorWrapper {
    public SecurityFeedCursor(Cursor cursor) {
        super(cursor);
    }

    public String getEncryptedData() {
        return getString(getColumnIndexOrThrow(SecurityFeedContract.ENCRYPTED_DATA));
    }
}
