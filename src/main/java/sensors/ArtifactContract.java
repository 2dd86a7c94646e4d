/*
 * Column names and the content URI for the artifact upload queue table.
 */
package sensors;

import android.net.Uri;
import android.provider.BaseColumns;

/** Upload queue: one row per encrypted artifact file waiting to be sent. */
public final class ArtifactContract implements BaseColumns {
    /**
     * Also used as the path segment of CONTENT_URI.
     */
    public static final String TABLE_NAME = "artifact";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AgentProvider.AUTHORITY + "/" + TABLE_NAME);

    /** Time the artifact was queued, ms. */
    public static final String TIMESTAMP = "timestamp";
    /** Path of the encrypted .bin file. */
    public static final String ENCRYPTED_DATA = "data";
    /**
     * Stored as text next to the file path; ArtifactCursor reads it back with getEphemeralKey.
     */
    public static final String EPHEMERAL_KEY = "ephemeral_key";

    private ArtifactContract() {
    }
}
