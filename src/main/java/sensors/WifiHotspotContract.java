/*
 * Column names and content URI of the trusted Wi-Fi table, built from the provider authority and
 * the table name. BaseColumns adds the _ID column.
 */
package sensors;

import android.net.Uri;
import android.provider.BaseColumns;

/** Open Wi-Fi networks the user trusts. The SSID is kept as the framework gives it (quoted). */
public final class WifiHotspotContract implements BaseColumns {
    public static final String TABLE_NAME = "wifi_hotspot";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AgentProvider.AUTHORITY + "/" + TABLE_NAME);

    /**
     * Because values are stored with their quotes, a lookup must pass the SSID quoted in the same
     * way.
     */
    public static final String SSID = "ssid";
    public static final String BSSID = "bssid";

    private WifiHotspotContract() {
    }
}
