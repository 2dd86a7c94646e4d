/*
 * Fluent builder that collects artifact column values for an insert.
 */
package sensors;

import android.content.ContentValues;

/** Row values for queueing an artifact (written by the sensor data collection). */
public class ArtifactValuesBuilder {
    /**
     * The same ContentValues object is returned by getValues, so setters called afterwards still
     * change it.
     */
    private final ContentValues values = new ContentValues();

    public ArtifactValuesBuilder setTimestamp(long timestamp) {
        // Setting a column twice keeps only the last value.
        values.put(ArtifactContract.TIMESTAMP, timestamp);
        return this;
    }

    public ArtifactValuesBuilder setEncryptedData(String encryptedFilePath) {
        values.put(ArtifactContract.ENCRYPTED_DATA, encryptedFilePath);
        return this;
    }

    public ArtifactValuesBuilder setEphemeralKey(String ephemeralKey) {
        values.put(ArtifactContract.EPHEMERAL_KEY, ephemeralKey);
        return this;
    }

    public ContentValues getValues() {
        return values;
    }
}
