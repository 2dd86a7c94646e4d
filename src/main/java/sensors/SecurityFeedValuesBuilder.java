/*
 * Chained setters, each returning the builder, fill the uid, timestamp and data columns of one
 * security feed row.
 */
package sensors;

import android.content.ContentValues;

public class SecurityFeedValuesBuilder {
    private final ContentValues values = new ContentValues();

    public SecurityFeedValuesBuilder setUid(String uid) {
        values.put(SecurityFeedContract.UID, uid);
        return this;
    }

    public SecurityFeedValuesBuilder setTimestamp(long timestamp) {
        values.put(SecurityFeedContract.TIMESTAMP, timestamp);
        return this;
    }

    public SecurityFeedValuesBuilder setEncryptedData(String encryptedData) {
        values.put(SecurityFeedContract.ENCRYPTED_DATA, encryptedData);
        return this;
    }

    /**
     * Returns the builder's own ContentValues rather than a copy, so later setter calls still
     * change the returned object.
     */
    public ContentValues getValues() {
        return values;
    }
}
