/*
 * Maps each URI to a table by its first path segment and passes the rest of every call straight to
 * the SQLite database from AgentDatabaseHelper. An unknown segment throws IllegalArgumentException
 * from every operation, while selection, projection and sort strings go through unchecked. insert
 * returns the request URI with the new id appended, and bulkInsert writes all its rows in one
 * transaction.
 */
package sensors;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * One provider for the security feed, the upload queue and the trusted Wi-Fi list. The first path
 * segment names the table. Projection and sort order go to SQLite unchanged, so callers can ask for
 * "count(*) AS count" or carry a LIMIT in the sort order ("timestamp ASC LIMIT 1").
 */
public class AgentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.belnovia.viaprotect.android.agent.provider";

    private AgentDatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        helper = new AgentDatabaseHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        // A URI with no path segments yields null and so falls through to the exception.
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (SecurityFeedContract.TABLE_NAME.equals(table) || ArtifactContract.TABLE_NAME.equals(table)
                || WifiHotspotContract.TABLE_NAME.equals(table)) {
            return table;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Every table is reported with a directory MIME type, also for URIs that end in an id.
        return "vnd.android.cursor.dir/" + AUTHORITY + "." + table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Returns null when the row could not be written. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on a failed write.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** Null entries (items the caller left out) are skipped; returns the number of rows written. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                // A failed row does not abort the transaction; the other rows are still committed,
                // so the count can be below values.length.
                if (v != null && db.insert(table, null, v) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction rolls back everything when setTransactionSuccessful was not reached,
            // as when an insert throws.
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row in the table.
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }
}
