/*
 * Creates AgentProvider's three tables in agent.db at version 1: the security feed, the upload
 * queue of encrypted artifacts with their ephemeral keys, and Wi-Fi networks by SSID and BSSID.
 */
package sensors;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The provider's database. A feed row is replaced when its uid comes again, so storing the
 * welcome item twice leaves one row.
 */
class AgentDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "agent.db";
    private static final int DATABASE_VERSION = 1;

    AgentDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE makes an insert with an existing uid delete the old row and add a
        // new one; AUTOINCREMENT gives it a new _ID.
        db.execSQL("CREATE TABLE " + SecurityFeedContract.TABLE_NAME + " ("
                + SecurityFeedContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SecurityFeedContract.UID + " TEXT UNIQUE ON CONFLICT REPLACE, "
                + SecurityFeedContract.TIMESTAMP + " INTEGER, "
                + SecurityFeedContract.ENCRYPTED_DATA + " TEXT)");
        // No unique column here: each queued artifact is its own row, found and deleted by _ID.
        db.execSQL("CREATE TABLE " + ArtifactContract.TABLE_NAME + " ("
                + ArtifactContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ArtifactContract.TIMESTAMP + " INTEGER, "
                + ArtifactContract.ENCRYPTED_DATA + " TEXT, "
                + ArtifactContract.EPHEMERAL_KEY + " TEXT)");
        db.execSQL("CREATE TABLE " + WifiHotspotContract.TABLE_NAME + " ("
                + WifiHotspotContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + WifiHotspotContract.SSID + " TEXT, "
                + WifiHotspotContract.BSSID + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
