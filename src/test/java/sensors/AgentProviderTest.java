/*
 * Drives the app's content provider through the plain ContentResolver, using the contract URIs,
 * values builders and cursor wrappers the app itself uses. Feed rows are written in bulk and one
 * at a time, then read back in the caller's sort order. Artifacts are taken oldest first through a
 * sort string that carries a LIMIT, and hotspots are looked up by exact SSID. Row counts come from
 * a count(*) projection, which the provider must pass through into its SQL.
 */
package sensors;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manifest-declared provider, queried the way the feed, upload and Wi-Fi code query it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AgentProviderTest {
    /**
     * Robolectric's application, so rows go to the provider registered from the manifest.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues feedRow(String uid, long timestamp) {
        // The encrypted data is "enc-" plus the uid, which lets the order check below read the
        // uids back off the cursor.
        return new SecurityFeedValuesBuilder().setUid(uid).setTimestamp(timestamp).setEncryptedData("enc-" + uid).getValues();
    }

    private int count(Uri uri) {
        // The result is one row with one column, so the cursor is moved to it before index 0 is
        // read.
        Cursor c = resolver.query(uri, new String[]{"count(*) AS count"}, null, null, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void feedListsNewestFirstAndPushDeleteRemovesOne() {
        // a null entry stands for an item without id; a repeated uid replaces its row
        int inserted = resolver.bulkInsert(SecurityFeedContract.CONTENT_URI,
                new ContentValues[]{feedRow("a", 100), null, feedRow("b", 300), feedRow("c", 200)});
        // Four entries go in, but the null one is skipped, so three rows are reported.
        assertEquals(3, inserted);
        // Inserting uid c a second time must replace its row, not add one; the delete of c below
        // returning exactly 1 shows this.
        resolver.insert(SecurityFeedContract.CONTENT_URI, feedRow("c", 200));

        Cursor c = resolver.query(SecurityFeedContract.CONTENT_URI, null, null, null, "timestamp DESC");
        SecurityFeedCursor feed = new SecurityFeedCursor(c);
        StringBuilder order = new StringBuilder();
        while (feed.moveToNext()) {
            order.append(feed.getEncryptedData()).append(' ');
        }
        feed.close();
        // Sorted by timestamp descending: b at 300, then c at 200, then a at 100.
        assertEquals("enc-b enc-c enc-a ", order.toString());

        assertEquals(1, resolver.delete(SecurityFeedContract.CONTENT_URI, "uid=?", new String[]{"c"}));
        // Three rows less the deleted c leave two.
        assertEquals(2, count(SecurityFeedContract.CONTENT_URI));
    }

    @Test
    public void oldestQueuedArtifactComesFirstAndQueueIsCounted() {
        resolver.insert(ArtifactContract.CONTENT_URI, new ArtifactValuesBuilder()
                .setTimestamp(500).setEncryptedData("/q/new.bin").setEphemeralKey("k2").getValues());
        Uri oldest = resolver.insert(ArtifactContract.CONTENT_URI, new ArtifactValuesBuilder()
                .setTimestamp(100).setEncryptedData("/q/old.bin").setEphemeralKey("k1").getValues());

        // The LIMIT rides on the sort order string, so one row comes back even though two are
        // queued.
        Cursor c = resolver.query(ArtifactContract.CONTENT_URI, null, null, null, "timestamp ASC LIMIT 1");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        ArtifactCursor artifact = new ArtifactCursor(c);
        assertEquals("/q/old.bin", artifact.getEncryptedData());
        assertEquals("k1", artifact.getEphemeralKey());
        // The row id read through the wrapper must match the id at the end of the URI that the
        // insert returned.
        assertEquals(ContentUris.parseId(oldest), artifact.getId());
        c.close();

        assertEquals(2, count(ArtifactContract.CONTENT_URI));
    }

    @Test
    public void trustedSsidIsFoundByQuery() {
        // The SSID is stored with its surrounding quotes, and the query must match them exactly.
        resolver.insert(WifiHotspotContract.CONTENT_URI,
                new WifiHotspotValuesBuilder().setSsid("\"Cafe\"").setBssid("00:11:22:33:44:55").getValues());

        WifiHotspotCursor found = new WifiHotspotQuery().whereSsid("\"Cafe\"").query(resolver);
        assertEquals(1, found.getCount());
        found.close();
        // A different SSID finds nothing, which shows the query filters rather than returning
        // every row.
        WifiHotspotCursor other = new WifiHotspotQuery().whereSsid("\"Airport\"").query(resolver);
        assertEquals(0, other.getCount());
        other.close();
    }
}
