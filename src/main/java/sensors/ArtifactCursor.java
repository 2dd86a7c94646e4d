/*
 * Reads artifact queue rows by column name.
 */
package sensors;

import android.database.Cursor;
import android.database.CursorWrapper;

public class ArtifactCursor extends CursorWrapper {
    public ArtifactCursor(Cursor cursor) {
        super(cursor);
    }

    public long getId() {
        // getColumnIndexOrThrow throws IllegalArgumentException when the query's projection left
        // this column out.
        return getLong(getColumnIndexOrThrow(ArtifactContract._ID));
    }

    public String getEncryptedData() {
        return getString(getColumnIndexOrThrow(ArtifactContract.ENCRYPTED_DATA));
    }

    public String getEphemeralKey() {
        return getString(getColumnIndexOrThrow(ArtifactContract.EPHEMERAL_KEY));
    }
}
